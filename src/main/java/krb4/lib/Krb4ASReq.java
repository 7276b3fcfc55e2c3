package krb4.lib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Sends a KRB_AS_REQ message to the KDC and receives a KRB_AS_REP reply.
 */
public class Krb4ASReq {
	public byte pvno = Krb4.KRB_PROT_VERSION;
	public byte msgType = Krb4.AUTH_MSG_KDC_REQUEST;
	boolean littleEndian = true;
	public String cname;
	public String cinst;
	public String crealm;
	public long timestamp;
	public long lifetime;
	public String sname;
	public String sinst;
	public byte[] obuf;
	public byte[] ibuf;

	/**
	 * Creates the request object and encodes the message to be sent to the KDC.
	 * @param new_crealm the specified realm for this request
	 */
	public Krb4ASReq(String new_cname, String new_cinst, String new_crealm, String new_sinst) throws Krb4Exception, IOException {
		this(new_cname, new_cinst, new_crealm, new Date().getTime(), 36000000, "krbtgt", new_sinst);
	}
	/**
	 * Creates the request object and encodes the message to be sent to the KDC.
	 */
	public Krb4ASReq(String new_cname, String new_cinst, String new_crealm, long new_timestamp, long new_lifetime, String new_sname, String new_sinst) throws Krb4Exception, IOException {
		this.cname = new_cname;
		this.cinst = new_cinst;
		this.crealm = new_crealm;
		this.timestamp = new_timestamp;
		this.lifetime = new_lifetime;
		this.sname = new_sname;
		this.sinst = new_sinst;
		this.obuf = encode();
	}

	/**
	 * Called from the constructor to encode the client data into a byte array.
	 */
	public byte[] encode() throws Krb4Exception, IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();

			o.write(this.pvno);

			byte temp;
			if(this.littleEndian) {
				temp = (byte)((this.msgType << 1) + 1);
			} else {
				temp = (byte) (this.msgType << 1);
			}
			o.write(temp);

			o.write(Krb4Encode.toBytes(this.cname));
			o.write(Krb4Encode.toBytes(this.cinst));
			o.write(Krb4Encode.toBytes(this.crealm));
			o.write(Krb4Encode.toBytes((int)(this.timestamp/1000)));
			o.write((byte)(this.lifetime/(5*60*1000)));
			o.write(Krb4Encode.toBytes(this.sname));
			o.write(Krb4Encode.toBytes(this.sinst));

		return o.toByteArray();
	}

	/**
	 * Sends request to the KDC on the default port 750.
	 */
	public void send(String kdc) throws IOException {
		send(kdc,Krb4.KRB_PORT);
	}
	/**
	 * Sends request to the KDC on the specified port.
	 */
	public void send(String kdc, int port) throws IOException {
		UDPClient kdcClient = new UDPClient(kdc, port);
		kdcClient.send(this.obuf);
		this.ibuf = kdcClient.receive();
	}

	/**
	 * Receives a Krb4ASRep object back from the KDC
	 */
	public Krb4ASRep getKrb4ASRep() throws Krb4Exception {
		Krb4ASRep rep = null;
		try {
			rep = new Krb4ASRep(this.ibuf);
		} catch (Krb4Exception e) {
			rep = null;
			if (e.returnCode() == Krb4.RD_AP_MSG_TYPE) {
				Krb4KDCErr err = new Krb4KDCErr(this.ibuf);
				throw new Krb4Exception(err.error_code);
			} else {
				throw e;
			}
		}
		return rep;
	}
}
