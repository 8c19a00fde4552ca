/*
 * Logout reply that ProcessorRPC.logout calls with the bean and a status text.
 */
package com.example.zenlavia;

interface blogoutcallback{
    void callback(bUserBean userBean,String ss);
}
