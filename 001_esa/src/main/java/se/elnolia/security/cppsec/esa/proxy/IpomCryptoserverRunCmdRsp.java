/*
 * Response signal for a run-command request, holding a shell status code and the command's result
 * value. initReceive reads both fields. The proxy checks getStatus, uses getStatusMessage to name
 * a failing status in its exception, and returns getResult.
 */
package se.elnolia.security.cppsec.esa.proxy;

import enea.ose.io.SignalInputStream;
import enea.ose.system.UnlinkedSignal;

import java.io.IOException;

import se.elnolia.security.cppsec.esa.wrapper.MessageLogWrapperFactory;

/**
 * CryptoserverRunCmd response signal
 */
public class IpomCryptoserverRunCmdRsp extends UnlinkedSignal {
	
	private static final int SIG_NO = CryptoserverSigNo.CRYPTOSERVER_RUN_CMD_RSP;

	private long result;
	
	private long status;

	
	// Shell states
	protected static final int SHELL_SUCCESS         = 0; /* Ok */
	/**
	 * These are the status codes the shell can report. The proxy accepts only 0 and 5; every other
	 * code makes it throw.
	 */
	protected static final int SHELL_EUNKNOWN_TAG    = 1; /* Unknown Tag                     */
	protected static final int SHELL_EMISSING_ARG    = 2; /* The arg is missing              */
	protected static final int SHELL_EMISSING_CMD    = 3; /* Command is missing              */
	protected static final int SHELL_EUNKNOWN_CMD    = 4; /* Unknown Command                 */
	protected static final int SHELL_ETERMINATED     = 5; /* Command is sigtermed            */
    protected static final int SHELL_ECLONEFD_FAILED = 6; /* Can't clone (dup) a file desc   */
    protected static final int SHELL_EINVALID_FD     = 7; /* Invalid file descriptor         */
    protected static final int SHELL_EILLEGAL_CMD    = 8; /* Too long or invalid command     */


	public IpomCryptoserverRunCmdRsp(){
		super(SIG_NO);
	}
	
	@Override
	protected void initReceive() {
		SignalInputStream in = getSignalInputStream();
		try {
			// The wire order is status first, then result, each an unsigned 32-bit value. Unlike
			// the other responses, the result is read whatever the status is.
			status = in.readU32();
			result = in.readU32();
		} catch (IOException e) {
			MessageLogWrapperFactory.getLogger(this.getClass()).traceError("Failed to recieve signal!", e);
		}
	}

	public long getResult() {
		return result;
	}
	
	public long getStatus(){
		return status;
	}
	
	/**
	 * Maps a status code to the name of its constant, for example 8 gives "SHELL_EILLEGAL_CMD".
	 * The (int) cast keeps the low 32 bits, so 4294967295 becomes -1 and, like any value outside 0
	 * to 8, gets the generic text.
	 */
	public String getStatusMessage(long val) {
	    String message = "";
	    
	    switch ((int) val) {
	    case SHELL_SUCCESS:            message = "SHELL_SUCCESS";            break;
	    case SHELL_EUNKNOWN_TAG:       message = "SHELL_EUNKNOWN_TAG";       break;
	    case SHELL_EMISSING_ARG:       message = "SHELL_EMISSING_ARG";       break;
	    case SHELL_EMISSING_CMD:       message = "SHELL_EMISSING_CMD";       break;
	    case SHELL_EUNKNOWN_CMD:       message = "SHELL_EUNKNOWN_CMD";       break;
	    case SHELL_ETERMINATED:        message = "SHELL_ETERMINATED";        break;
	    case SHELL_ECLONEFD_FAILED:    message = "SHELL_ECLONEFD_FAILED";    break;
	    case SHELL_EINVALID_FD:        message = "SHELL_EINVALID_FD";        break;
	    case SHELL_EILLEGAL_CMD:       message = "SHELL_EILLEGAL_CMD";       break;
        default:                       message = "Unknown status code from crypto server shell";  break;
	    }
	    return message;
	}
	
	@Override
	protected void initSend() {
	}

}
