/*
 * Server-side counterpart of UserBean with the same two methods, used by ProcessorRPC.
 */
package com.example.zenlavia;

interface bUserBean{
    String getUserName();
    void setUserName(String ss);
}
