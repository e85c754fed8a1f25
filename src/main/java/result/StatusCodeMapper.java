package result;

/**
 * Maps an audit's version byte (the result the lock wrote on CLOSE) to the outcome of the opening.
 */
public class StatusCodeMapper {

    public enum StatusCode { ACCEPTED, REJECTED, UNKNOWN }

    public static StatusCode fromCode(Byte code) {
        if (code == null) {
            return StatusCode.UNKNOWN;
        }
        switch (code) {
            case 0x00:
                return StatusCode.ACCEPTED;
            case 0x02:
                return StatusCode.REJECTED;
            default:
                return StatusCode.UNKNOWN;
        }
    }
}
