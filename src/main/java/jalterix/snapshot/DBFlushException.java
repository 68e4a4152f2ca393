/*
 * Reports a failed database flush command, carrying the command's op code and a numeric status.
 * The status is one of the DBF_ codes listed here, and getErrorStr turns it into the matching
 * constant name. A second constructor carries only a text message.
 */
package jalterix.snapshot;

public class DBFlushException extends Exception {

    /**
     * Status code from the flush command, matched against the DBF_ constants in getErrorStr.
     */
    public int status;
    public int opCode;

    /**
     * DBF_SUCCESS has no case in getErrorStr, so a status of 0 yields "DBF_ERROR_UNKNOWN".
     */
    public static final int DBF_SUCCESS                         = 0x00;
    public static final int DBF_ERROR_CFG_READ                  = 0x01;
    public static final int DBF_ERROR_PARM_INVALID              = 0x02;
    public static final int DBF_ERROR_UNSUPPORTED_PLATFORM      = 0x03;
    public static final int DBF_ERROR_UNSUPPORTED_APPTYPE       = 0x04;
    public static final int DBF_ERROR_DB_CONNECT                = 0x05;
    public static final int DBF_ERROR_DB_MODE                   = 0x06;
    public static final int DBF_ERROR_FROZEN                    = 0x07;
    public static final int DBF_ERROR_THAW                      = 0x08;
    public static final int DBF_ERROR_FLUSH                     = 0x09;
    public static final int DBF_ERROR_UNKNOWN                   = 9999;




    public DBFlushException(int opCode,int status )
    {
        // The status appears in hex, so 9999 shows as "270f" and 0x09 shows as "9".
        super("DBFlush Command Exception on Cmd:"+opCode+" ,Status:"+Integer.toHexString(status));
        this.status = status;
        this.opCode = opCode;
    }

    
    public String getErrorStr() {
          // Codes 1 to 9 map to their constant names; anything else, including 0 and 9999, falls
          // to the default. For example, a status of 0x05 returns "DBF_ERROR_DB_CONNECT".
          switch (status) {
          
              case DBF_ERROR_CFG_READ:
                  return "DBF_ERROR_CFG_READ";
              case DBF_ERROR_PARM_INVALID:
                  return "DBF_ERROR_PARM_INVALID";
              case DBF_ERROR_UNSUPPORTED_PLATFORM:
                  return "DBF_ERROR_UNSUPPORTED_PLATFORM";
              case DBF_ERROR_UNSUPPORTED_APPTYPE:
                  return "DBF_ERROR_UNSUPPORTED_APPTYPE";
              case DBF_ERROR_DB_CONNECT:
                  return "DBF_ERROR_DB_CONNECT";
              case DBF_ERROR_DB_MODE:
                  return "DBF_ERROR_DB_MODE";
              case DBF_ERROR_FROZEN:
                  return "DBF_ERROR_FROZEN";
              case DBF_ERROR_THAW:
                  return "DBF_ERROR_THAW";
              case DBF_ERROR_FLUSH:
                  return "DBF_ERROR_FLUSH";
              default:
                  return "DBF_ERROR_UNKNOWN";
          }
    }

    /**
     * With this constructor status and opCode stay 0, so getErrorStr returns "DBF_ERROR_UNKNOWN".
     */
    public DBFlushException(String msg)
    {
        super(msg);
    }

}
