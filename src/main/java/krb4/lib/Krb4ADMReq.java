/*
 * Builds an admin request and exchanges it with a server over TCP. The constructor encodes the
 * private message, checksums it under the session key, puts that checksum in an application
 * request, and joins both behind a version tag into obuf. send() writes obuf with a two-byte
 * length prefix and reads a length-prefixed reply into ibuf. getKrb4ADMRep() then parses ibuf, so
 * calls must come in that order.
 */
package krb4.lib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import krb4.lib.crypto.des;

public class Krb4ADMReq {
    public byte pvno;
    public byte msgType;
    boolean littleEndian = false;
    public byte keyVersion;
    public String srealm;
    public byte[] encTicket;
    public byte[] encAuthenticator;
    public long timestamp;
    public long lifetime;
    public String sname;
    public String sinst;
    public byte[] obuf;
    public byte[] ibuf;
    Krb4Creds creds;
    public Krb4KRBPriv privData;
    public byte[] privBytes;
    public TCPClient client;
    public static String version = "KADM0.0A";

    public Krb4ADMReq(Krb4Creds new_creds, String cname, String cinst, String crealm, Krb4KRBPriv new_privData, int new_keyVersion, TCPClient new_client, String new_srealm, long new_timestamp, long new_lifetime, String new_sname, String new_sinst) throws Krb4Exception, IOException {
        this.creds = new_creds;
        this.pvno = Krb4.KRB_PROT_VERSION;
        this.msgType = Krb4.AUTH_MSG_APPL_REQUEST;
        this.littleEndian = false;
        this.keyVersion = (byte)new_keyVersion;
        this.srealm = new_srealm;
        this.privData = new_privData;
        this.encTicket = this.creds.encTicket;
        this.timestamp = new_timestamp;
        this.lifetime = new_lifetime;
        this.client = new_client;
        this.sname = new_sname;
        this.sinst = new_sinst;
        // privBytes must be set before both the checksum and encode(), since each of them reads
        // it.
        this.privBytes = this.privData.encode();
        long chksum = des.des_quad_cksum(this.privBytes, null, this.privBytes.length,0,this.creds.sessionKey);
        // The quad checksum of the private bytes becomes the request checksum, tying the
        // authenticator to this exact payload; mutual authentication is off.
        Krb4APReq ap_req = new Krb4APReq(this.creds, cname, cinst, crealm, (int)chksum, false);
        ap_req.littleEndian = false;
        this.encAuthenticator = ap_req.encode();
        this.obuf = encode();
    }

    public byte[] encode() throws Krb4Exception, IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Layout: version tag, length of privBytes, the whole encoded request, then privBytes.
        o.write(version.getBytes());
        o.write(Krb4Encode.toBytes(privBytes.length, false));
        o.write(encAuthenticator);
        o.write(privBytes);
        return o.toByteArray();
    }

    public void send() throws IOException {
        short size = (short)obuf.length;
        byte[] temp = new byte[2];
        // Big-endian length prefix: for 300 bytes, temp[0] is 1 and temp[1] is 44.
        temp[1] = (byte)(size&0xFF);
        temp[0] = (byte)((size>>>8)&0xFF);
        client.send(temp);
        client.send(obuf);
        temp = this.client.receive(2);
        // Masking keeps each byte unsigned, so a prefix of 0x01 0x2C gives 300, never a negative
        // length.
        int i =(temp[0]&0xFF)*256+(temp[1]&0xFF);
        ibuf = this.client.receive(i);
    }

    public Krb4ADMRep getKrb4ADMRep() throws Krb4Exception, IOException {
        Krb4ADMRep rep = null;

        try {
            rep = new Krb4ADMRep(ibuf, creds, client);
        } catch (Krb4Exception e) {
            rep = null;

            // A wrong message type is read as an error reply from the server, and that reply's
            // error code is thrown instead.
            if (e.returnCode() == Krb4.RD_AP_MSG_TYPE) {
                Krb4KDCErr err = new Krb4KDCErr(ibuf);
                throw new Krb4Exception(err.error_code);
            } else {
                throw e;
            }
        }

        return rep;
    }
}
