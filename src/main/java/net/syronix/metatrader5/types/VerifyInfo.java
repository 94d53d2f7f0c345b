package net.syronix.metatrader5.types;

/** The server's reply to a code request: the hashes of the codes it sent; null when not sent. */
public class VerifyInfo {
    public byte[] phoneHash;
    public byte[] emailHash;
}
