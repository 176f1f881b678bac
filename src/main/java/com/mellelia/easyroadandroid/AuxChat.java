/*
 * One chat message: its text, and the sender name that AdapterChat compares with the stored user.
 */
package com.mellelia.easyroadandroid;

public class AuxChat {
    public String msg, sender;

    public AuxChat(String msg, String sender){
        this.msg=msg;
        this.sender=sender;
    }
}
