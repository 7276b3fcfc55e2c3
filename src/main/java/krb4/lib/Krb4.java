package krb4.lib;

import java.util.Hashtable;

/**
 * The Krb4 class contains some of the error codes and version numbers
 * needed to do Kerberos Version 4 Authentication.
 */
public class Krb4 
{
    // This is the kerberos version
    public static final int KRB_PROT_VERSION = 4;

    // Well known Kerberos port
    public static final int KRB_PORT = 750;

    // Kerberos version 4 field width
    public static final int NAME_SZ = 40; // for both name & instance

    // For when the instance is null Ticket.h
    public static final String TICKET_GRANTING_TICKET = "krbtgt";

    public static final int AUTH_MSG_KDC_REQUEST = 1;
    public static final int AUTH_MSG_KDC_REPLY = 2;
    public static final int AUTH_MSG_APPL_REQUEST = 3;
    public static final int AUTH_MSG_APPL_REQUEST_MUTUAL = 4;
    public static final int AUTH_MSG_ERR_REPLY = 5;
    public static final int AUTH_MSG_PRIVATE = 6;
    public static final int AUTH_MSG_SAFE = 7;
    public static final int AUTH_MSG_APPL_ERR = 8;
    public static final int AUTH_MSG_DIE = 63;

    // Default lifetime for a ticket, in 5-minute units 
    public static final int DEFAULT_TKT_LIFE = 120; 

    public static final int CLIENT_KRB_TIMEOUT = 4;
    public static final int CLIENT_KRB_RETRY = 5;
    public static final int CLIENT_KRB_BUFLEN = 512;

    public static final int CLOCK_SKEW = 5*60;

    /* kerberos error codes */

    public static final int KDC_OK = 0;       /* Request ok */
    public static final int KDC_NAME_EXP = 1; /* Principal expired */
    public static final int KDC_SERVICE_EXP = 2; /* Service expired */
    public static final int KDC_AUTH_EXP = 3; /* Auth expired */
    public static final int KDC_PKT_VER = 4; /* Protocol version unknown */
    public static final int KDC_P_MKEY_VER = 5;/* Wrong master key version */
    public static final int KDC_S_MKEY_VER = 6;/* Wrong master key version */
    public static final int KDC_BYTE_ORDER = 7;     /* Byte order unknown */
    public static final int KDC_PR_UNKNOWN = 8;     /* Principal unknown */
    public static final int KDC_PR_N_UNIQUE = 9;    /* Principal not unique */
    public static final int KDC_NULL_KEY = 10;      /* Principal has null key */
    public static final int KDC_GEN_ERR = 20;       /* Generic error from KDC */
    public static final int GC_OK = 0;              /* Generic ok */
    public static final int GC_TKFIL = 21;          /* Can't read ticket file */
    public static final int GC_NOTKT = 22;          /* Can't find ticket or TGT */
    public static final int MK_AP_OK = 0;           /* mk_ap_req ok */
    public static final int MK_AP_TGTEXP = 26;      /* TGT Expired */
    public static final int RD_AP_OK = 0;           /* preauth ok */
    public static final int RD_AP_UNDEC = 31;       /* Can't decode authenticator */
    public static final int RD_AP_EXP = 32;         /* Ticket expired */
    public static final int RD_AP_NYV = 33;         /* Ticket not yet valid */
    public static final int RD_AP_REPEAT = 34;      /* Repeated request */
    public static final int RD_AP_NOT_US = 35;      /* The ticket isn't for us */
    public static final int RD_AP_INCON = 36;       /* Request is inconsistent */
    public static final int RD_AP_TIME = 37;  /* delta_t too big */

    public static final int RD_AP_BADD = 38;        /* Incorrect net address */

    public static final int RD_AP_VERSION = 39;     /* protocol version mismatch */
    public static final int RD_AP_MSG_TYPE = 40;    /* invalid msg type */
    public static final int RD_AP_MODIFIED = 41;    /* message stream modified */
    public static final int RD_AP_ORDER = 42;       /* message out of order */
    public static final int RD_AP_UNAUTHOR = 43;    /* unauthorized request */
    public static final int GT_PW_OK = 0;           /* All is well */
    public static final int GT_PW_NULL = 51;        /* Current PW is null */
    public static final int GT_PW_BADPW = 52;       /* Incorrect current password */
    public static final int GT_PW_PROT = 53;        /* Protocol Error */
    public static final int GT_PW_KDCERR = 54;      /* Error returned by KDC */
    public static final int GT_PW_NULLTKT = 55;     /* Null tkt returned by KDC */
    public static final int SKDC_OK = 0;            /* All is well */
    public static final int SKDC_RETRY = 56;        /* Couldn't contact KDC after retrys */
    public static final int SKDC_CANT = 57;         /* Can't send request */
    public static final int INTK_OK = 0;            /* All is well */
    public static final int INTK_PW_NULL = 51;      /* Password is null */
    public static final int INTK_W_NOTALL = 61;     /* Not ALL tickets returned */
    public static final int INTK_BADPW = 62;        /* Incorrect password */
    public static final int INTK_PROT = 63;         /* Protocol Error */
    public static final int INTK_ERR = 70;          /* Other error */
    public static final int AD_OK = 0;              /* Generic ok */
    public static final int AD_NOTGT = 71;          /* Don't have tgt */
    public static final int NO_TKT_FIL = 76;        /* No ticket file found */
    public static final int TKT_FIL_ACC = 77;       /* Couldn't access tkt file */
    public static final int TKT_FIL_LCK = 78;       /* Couldn't lock ticket file */
    public static final int TKT_FIL_FMT = 79;       /* Bad ticket file format */
    public static final int TKT_FIL_INI = 80;       /* tf_init not called first */
    public static final int KNAME_FMT = 81;         /* Bad Kerberos name format */
    public static final int SAFE_PRIV_ERROR = -1;   /* syscall error */

    public static final int REP_NO_DATA  = 900;  /* No data provided */
    public static final int REP_OVERRUN  = 901;  /* end of data reached unexpectedly */
    public static final int REP_ORDER_UNKNOWN = 902;  /* byte order unknown (internal error) */

    static Hashtable errMsgList;

    static {
	errMsgList = new Hashtable();

	errMsgList.put(new Integer(KDC_OK), "Request OK");
	errMsgList.put(new Integer(KDC_NAME_EXP), "Principal expired");
	errMsgList.put(new Integer(KDC_SERVICE_EXP), "Service expired");
	errMsgList.put(new Integer(KDC_AUTH_EXP), "Auth expired");
	errMsgList.put(new Integer(KDC_PKT_VER), "Protocol version unknown");
	errMsgList.put(new Integer(KDC_P_MKEY_VER), "Wrong master key version");
	errMsgList.put(new Integer(KDC_S_MKEY_VER), "Wrong master key version");
	errMsgList.put(new Integer(KDC_BYTE_ORDER), "Byte order unknown");
	errMsgList.put(new Integer(KDC_PR_UNKNOWN), "Principal unknown");
	errMsgList.put(new Integer(KDC_PR_N_UNIQUE), "Principal not unique");
	errMsgList.put(new Integer(KDC_NULL_KEY), 	"Principal has null key");
	errMsgList.put(new Integer(KDC_GEN_ERR), "Generic error from KDC");
	errMsgList.put(new Integer(GC_TKFIL), "Can't read ticket file");
	errMsgList.put(new Integer(GC_NOTKT), "Can't find ticket or TGT");
	errMsgList.put(new Integer(MK_AP_TGTEXP), "TGT Expired");
	errMsgList.put(new Integer(RD_AP_UNDEC), "Can't decode authenticator");
	errMsgList.put(new Integer(RD_AP_EXP), "Ticket expired");
	errMsgList.put(new Integer(RD_AP_NYV), "Ticket not yet valid");
	errMsgList.put(new Integer(RD_AP_REPEAT), "Repeated request");
	errMsgList.put(new Integer(RD_AP_NOT_US), "The ticket isn't for us");
	errMsgList.put(new Integer(RD_AP_INCON), "Request is inconsistent");
	errMsgList.put(new Integer(RD_AP_TIME), "clockskew too big");
	errMsgList.put(new Integer(RD_AP_BADD), "Incorrect net address");
	errMsgList.put(new Integer(RD_AP_VERSION), "protocol version mismatch");
	errMsgList.put(new Integer(RD_AP_MSG_TYPE), "invalid msg type");
	errMsgList.put(new Integer(RD_AP_MODIFIED), "message stream modified");
	errMsgList.put(new Integer(RD_AP_ORDER), "message out of order");
	errMsgList.put(new Integer(RD_AP_UNAUTHOR), "unauthorized request");
	errMsgList.put(new Integer(GT_PW_NULL), "Current PW is null");
	errMsgList.put(new Integer(GT_PW_BADPW), "Incorrect current password");
	errMsgList.put(new Integer(GT_PW_PROT), "Protocol Error");
	errMsgList.put(new Integer(GT_PW_KDCERR), "Error returned by KDC");
	errMsgList.put(new Integer(GT_PW_NULLTKT), "Null tkt returned by KDC");
	errMsgList.put(new Integer(SKDC_RETRY), "Retry count exceeded");
	errMsgList.put(new Integer(SKDC_CANT), "Can't send request");
	errMsgList.put(new Integer(INTK_W_NOTALL), "Not ALL tickets returned");
	errMsgList.put(new Integer(INTK_BADPW), "Incorrect password");
	errMsgList.put(new Integer(INTK_PROT), "Protocol Error");
	errMsgList.put(new Integer(INTK_ERR), "Other error");
	errMsgList.put(new Integer(AD_NOTGT), "Don't have tgt");
	errMsgList.put(new Integer(NO_TKT_FIL), "No ticket file found");
	errMsgList.put(new Integer(TKT_FIL_ACC), "Couldn't access tkt file");
	errMsgList.put(new Integer(TKT_FIL_LCK), "Couldn't lock ticket file");
	errMsgList.put(new Integer(TKT_FIL_FMT), "Bad ticket file format");
	errMsgList.put(new Integer(TKT_FIL_INI), "tf_init not called first");
	errMsgList.put(new Integer(KNAME_FMT), "Bad Kerberos name format");
	errMsgList.put(new Integer(SAFE_PRIV_ERROR), "syscall error");

	errMsgList.put(new Integer(REP_NO_DATA), "No data provided");
	errMsgList.put(new Integer(REP_OVERRUN), "End of data reached unexpectedly");
	errMsgList.put(new Integer(REP_ORDER_UNKNOWN), "Byte order unknown (internal error)");	
    }
}
