package jalterix.EonPath;

/** A host multipath driver command that the driver refused. */
public class EonPathException extends Exception {
}
