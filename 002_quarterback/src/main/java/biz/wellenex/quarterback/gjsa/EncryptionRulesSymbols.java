package biz.wellenex.quarterback.gjsa;

/**
 * This class contains encryption rules symbols as defined for gjsa and
 * quarterback.
 */
public class EncryptionRulesSymbols extends ChatSymbolHolder {

    /**
     * Values 1 to 4 are the numeric forms. Converters use -1 and null for unknown, so a new
     * constant must be added to both methods to keep them inverse.
     */
    public static final int ENCRYPTIONFORBIDDEN = 4;

    public static final int ENCRYPTIONNOTNEEDED = 3;

    public static final int ENCRYPTIONREQUIRED = 2;

    public static final int ENCRYPTIONWANTED = 1;

    public int symbolToNumeric(String symbol) {
        // symbol must not be null, or equals throws NullPointerException. Matching is
        // case-sensitive.
        if (symbol.equals("ENCRYPTIONFORBIDDEN"))
            return ENCRYPTIONFORBIDDEN;
        else if (symbol.equals("ENCRYPTIONNOTNEEDED"))
            return ENCRYPTIONNOTNEEDED;
        else if (symbol.equals("ENCRYPTIONREQUIRED"))
            return ENCRYPTIONREQUIRED;
        else if (symbol.equals("ENCRYPTIONWANTED"))
            return ENCRYPTIONWANTED;
        else
            return -1;
    }

    public String numericToSymbol(int numeric) {
        switch (numeric) {
            case ENCRYPTIONFORBIDDEN:
                return "ENCRYPTIONFORBIDDEN";
            case ENCRYPTIONNOTNEEDED:
                return "ENCRYPTIONNOTNEEDED";
            case ENCRYPTIONREQUIRED:
                return "ENCRYPTIONREQUIRED";
            case ENCRYPTIONWANTED:
                return "ENCRYPTIONWANTED";
            default:
                return null;
        }
    }

    public String getSymbolSetName() {
        return "EncryptionRulesSymbols";
    }

    /**
     * This method returns the symbol set version as an int array. nr 0 is the
     * major version. nr 1 is the minor verion. nr 2 is the bugfix number.
     * This version wil be 1.0.0
     */
    public int[] getSymbolSetVersion() {
        // Yields {1, 0, 0}.
        int[] version = new int[3];
        version[0] = 1;
        return version;
    }
}
