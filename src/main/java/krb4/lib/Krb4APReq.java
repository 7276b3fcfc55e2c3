package krb4.lib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

import krb4.lib.crypto.des;

/**
 * Represents a KRB_AP_REQ message created by a client to send to a server to prove its identity.
 */
public class Krb4APReq {
	public byte pvno;
	public byte msgType;
	boolean littleEndian = false;
	public byte keyVersion;
	public String srealm;
	public byte[] encTicket;
	public byte[] encAuthenticator;
	public Krb4Ticket ticket;
	public Krb4Authenticator authenticator;
	boolean _mutualAuthRequired;
	int checksum;

	/*
	 * Used by client
	 * @param new_checksum checksum of the data that follows.
	 * @exception Krb4Exception if an error occurs when verifying the Krb4APReq 
	 * @see Krb4Creds
	 */ 
	public Krb4APReq(Krb4Creds creds, String cname, String cinst, String crealm, int new_checksum, boolean mutualAuthRequired) throws Krb4Exception, IOException {
		this.pvno = Krb4.KRB_PROT_VERSION;
		this.littleEndian = false;
		this.keyVersion = creds.keyVersion;
		this.srealm = creds.srealm;
		this.encTicket = creds.encTicket;
		this.checksum = new_checksum;
		Krb4Authenticator authenticator = new Krb4Authenticator(cname, cinst, crealm, this.checksum);
			this.encAuthenticator = authenticator.encode(creds.sessionKey);
		_mutualAuthRequired = mutualAuthRequired;
		if (_mutualAuthRequired) {
			this.msgType = Krb4.AUTH_MSG_APPL_REQUEST_MUTUAL; // mutual auth
		} else {
			this.msgType = Krb4.AUTH_MSG_APPL_REQUEST; // not mutual auth
		}
	}

	/*
	 * Used by client
	 * @exception Krb4Exception if an error occurs when verifying the Krb4APReq 
	 * @see Krb4Creds
	 */ 
	public Krb4APReq(Krb4Creds creds, String cname, String cinst, String crealm, boolean mutualAuthRequired) throws Krb4Exception, IOException {
		this(creds, cname, cinst, crealm, 0, mutualAuthRequired);
	}

	/*
	 * Encoded Krb4Authenticator pass through
	 * @see Krb4Creds
	 */ 
	public Krb4APReq(int new_keyVersion, String new_srealm, byte[] new_encTicket, byte[] new_encAuthenticator, boolean mutualAuthRequired) {
		this.pvno = Krb4.KRB_PROT_VERSION;
		this.littleEndian = false;
		this.keyVersion = (byte)new_keyVersion;
		this.srealm = new_srealm;
		this.encTicket = new_encTicket;
		this.encAuthenticator = new_encAuthenticator;
		_mutualAuthRequired = mutualAuthRequired;

		if (_mutualAuthRequired) {
			this.msgType = Krb4.AUTH_MSG_APPL_REQUEST_MUTUAL; // mutual auth
		} else {
			this.msgType = Krb4.AUTH_MSG_APPL_REQUEST; // not mutual auth
		}
	}

	public byte[] encode() throws Krb4Exception, IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();

			o.write(this.pvno);

			if (_mutualAuthRequired) {
				this.msgType = Krb4.AUTH_MSG_APPL_REQUEST_MUTUAL; // mutual auth
			} else {
				this.msgType = Krb4.AUTH_MSG_APPL_REQUEST; // not mutual auth
			}

                        byte temp;
                        if(this.littleEndian) {
				temp = (byte)((this.msgType << 1) + 1);
                        } else {
                                temp = (byte) (this.msgType << 1);
                        }
                        o.write(temp);
			o.write(this.keyVersion);
			o.write(Krb4Encode.toBytes(this.srealm));
			o.write((byte)this.encTicket.length);
			o.write((byte)this.encAuthenticator.length);
			o.write(this.encTicket);
			o.write(this.encAuthenticator);

		return o.toByteArray();
	}

	/**
	 * Constructs a Krb4APReq object from the encoded byte array passed in.
	 * @exception Krb4Exception if an error occurs when parsing the byte array
	 */ 
	public Krb4APReq(byte[] data) throws Krb4Exception {
		int temp = 0;
		Krb4Encode ref = new Krb4Encode(data);

	int encTicketLength = 0;
	int encAuthenLength = 0;

		this.pvno = ref.getByte();
		if (this.pvno != Krb4.KRB_PROT_VERSION)
			throw new Krb4Exception(Krb4.RD_AP_VERSION);

		temp = ref.getByte();
		this.msgType = (byte)(temp >>> 1);
		if ((this.msgType != Krb4.AUTH_MSG_APPL_REQUEST) && (this.msgType != Krb4.AUTH_MSG_APPL_REQUEST_MUTUAL))
			throw new Krb4Exception(Krb4.RD_AP_MSG_TYPE);
		this._mutualAuthRequired = (this.msgType == Krb4.AUTH_MSG_APPL_REQUEST_MUTUAL);
		this.littleEndian = (temp & 1) == 1;
		ref.setByteOrder(this.littleEndian);

		this.keyVersion = ref.getByte();
		this.srealm = ref.getNameString();
		encTicketLength = ref.getUnsignedByte();
		encAuthenLength = ref.getUnsignedByte();
		
		this.encTicket = ref.getBytes(encTicketLength);
		this.encAuthenticator = ref.getBytes(encAuthenLength);
	}

	/**
	 * Authenticates request with the specified server key.
	 * @exception Krb4Exception if an error occurs when verifying the Krb4APReq 
	 */ 
	public void authenticate(byte[] key) throws Krb4Exception{
		authenticate(key, null, null, null, null);
	}

	/**
	 * Authenticates request with the specified server key and checks the fields of the ticket with the passed in values.
	 * @exception Krb4Exception if an error occurs when verifying the Krb4APReq 
 	 * @see Krb4Ticket
 	 * @see Krb4Authenticator
	 */
	public void authenticate(byte[] key, String sname, String sinst, String realm, byte[] caddr) throws Krb4Exception {
        long[] key_sched = new long[16];
        byte[] ivec;
		byte[] ticketBytes = new byte[this.encTicket.length];

	int i = 0;
    long now;
		byte[] authenticatorBytes;

		des.des_set_key(key, key_sched);

		ivec = new byte[key.length];
		System.arraycopy(key, 0, ivec, 0, key.length);

		des.pcbc_encrypt(this.encTicket, ticketBytes, key_sched, ivec, false);
		
		try {
			this.ticket = new Krb4Ticket(ticketBytes);
		} catch (Krb4Exception e) {
			this.ticket = null;
			if (e.returnCode() == Krb4.REP_OVERRUN) {
				throw new Krb4Exception(Krb4.RD_AP_UNDEC);
			} else {
				throw e;			
			}
		}

		// make sure the ticket hasn't expired
		now = new Date().getTime();
		if (now < this.ticket.timestamp) {
			if ((this.ticket.timestamp - now) > Krb4.CLOCK_SKEW * 1000L) {
				throw new Krb4Exception(Krb4.RD_AP_NYV);
			}
		} else if ((now - this.ticket.timestamp) > this.ticket.lifetime) {
			throw new Krb4Exception(Krb4.RD_AP_EXP);
		}

		// Test attributes if passed in
		if (sname != null) {
			if (!sname.equals(this.ticket.sname)) throw new Krb4Exception(Krb4.RD_AP_NOT_US);
		}
		if (sinst != null) {
			if (!sinst.equals(this.ticket.sinst)) throw new Krb4Exception(Krb4.RD_AP_NOT_US);
		}
		if (realm != null) {
			if (!realm.equals(this.srealm)) throw new Krb4Exception(Krb4.RD_AP_NOT_US);
		}
		if (caddr != null) {
			if (this.ticket.caddr.length != caddr.length) throw new Krb4Exception(Krb4.RD_AP_BADD);
			for (i=0; i<caddr.length; i++) {
				if (this.ticket.caddr[i] != caddr[i]) throw new Krb4Exception(Krb4.RD_AP_BADD);
			}
		}

		authenticatorBytes = new byte[this.encAuthenticator.length];

		des.des_set_key(this.ticket.sessionKey, key_sched);

		ivec = new byte[this.ticket.sessionKey.length];
		System.arraycopy(this.ticket.sessionKey, 0, ivec, 0, this.ticket.sessionKey.length);
		des.pcbc_encrypt(this.encAuthenticator, authenticatorBytes, key_sched, ivec, false);

		try {
			this.authenticator = new Krb4Authenticator(authenticatorBytes, this.littleEndian);
		} catch (Krb4Exception e) {
			this.authenticator = null;
			if (e.returnCode() == Krb4.REP_OVERRUN) {
				throw new Krb4Exception(Krb4.RD_AP_UNDEC);
			} else {
				throw e;			
			}
		}

		if	((!this.authenticator.cname.equals(this.ticket.cname)) ||
			 (!this.authenticator.cinst.equals(this.ticket.cinst)) ||
			 (!this.authenticator.crealm.equals(this.ticket.crealm))) {
				throw new Krb4Exception(Krb4.RD_AP_INCON);
		}

		if ((Math.abs((this.authenticator.timestamp+this.authenticator.timestamp_5ms) - now)) > Krb4.CLOCK_SKEW * 1000L) {
			throw new Krb4Exception(Krb4.RD_AP_TIME);
		}
	}

	public String getClientName() {
		if (this.ticket != null)
			return this.ticket.cname;
		else
			return null;
	}

	public String getClientInstance() {
		if (this.ticket != null)
			return this.ticket.cinst;
		else
			return null;
	}

	public String getClientRealm() {
		if (this.ticket != null)
			return this.ticket.crealm;
		else
			return null;
	}

	public String getServerName() {
		if (this.ticket != null)
			return this.ticket.sname;
		else
			return null;
	}

	public String getServerInstance() {
		if (this.ticket != null)
			return this.ticket.sinst;
		else
			return null;
	}

	public String getServerRealm() {
		return this.srealm;
	}

	public int getServerKeyVersion() {
		return this.keyVersion;
	}

	public boolean mutualAuthRequired() {
		return _mutualAuthRequired;
	}

	public int getChecksum() {
		return checksum;
	}

	public byte[] getSessionKey() {
		if (this.ticket != null)
			return this.ticket.sessionKey;
		else
			return null;
	}

}
