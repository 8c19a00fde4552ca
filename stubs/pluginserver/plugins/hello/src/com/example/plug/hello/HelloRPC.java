package com.example.plug.hello;

/** The RPC object behind zenlavia://hello/rpc; callers see it through their own interface. */
public class HelloRPC {
    public String sayhello() {
        return "hello from " + Version.NAME;
    }
}
