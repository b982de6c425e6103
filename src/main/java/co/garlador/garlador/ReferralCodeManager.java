/*
 * Keeps an 8-character user code and builds ReferralCode values from it plus a suffix from
 * ContextUtils.randomString(4), caching the last one built. The default constructor reads the code
 * that EventDispatcher stores under "garlador-referral-link".
 */
package co.garlador.garlador;

class ReferralCodeManager {
    private ReferralCode cachedCode;
    private String code;
    public ReferralCodeManager(String code) {
        setCode(code);
    }

    public ReferralCodeManager() {
        this(Container.getInstance().getPreferences().getString("garlador-referral-link", null));
    }

    /**
     * Splits at character 8. For example, "abcd1234wxyz" gives user id "abcd1234" and suffix
     * "wxyz", exactly 8 characters gives an empty suffix, and null or shorter input gives null.
     */
    ReferralCode parseCode(String shareCode) {
        ReferralCode parsedCode;

        // The first 8 characters are the user id, the rest is the suffix
        if (shareCode != null && shareCode.length() >= 8) {
            String userId = shareCode.substring(0, 8);
            String suffix = shareCode.substring(8, shareCode.length());
            parsedCode = new ReferralCode(userId, suffix);
        } else {
            parsedCode = null;
        }

        return parsedCode;
    }

    private String generateSuffix() {
        return ContextUtils.randomString(4);
    }

    /**
     * Each call makes a new suffix and replaces the cached code, while getCode builds one only
     * when none is cached.
     */
    public ReferralCode generateCode() {
        String suffix = generateSuffix();
        this.cachedCode = new ReferralCode(code, suffix);
        return cachedCode;
    }

    public ReferralCode getCode() {
        if (cachedCode == null) {
            cachedCode = generateCode();
        }

        return cachedCode;
    }

    public void setCode(String code) {
        // Values that are null or not exactly 8 characters are ignored and the previous code
        // stays; until a valid value arrives, code is null.
        if (code != null && code.length() == 8) {
            this.code = code;
        }
    }
}
