// Stand-in for SecVerify, a one-key mobile sign-in service that is not rebuilt: the operator's
// answer that the server exchanges for the number.
package com.mob.secverify.datatype;

public class VerifyResult {
    private final String opToken;
    private final String token;
    private final String operator;

    public VerifyResult(String opToken, String token, String operator) {
        this.opToken = opToken;
        this.token = token;
        this.operator = operator;
    }

    public String getOpToken() {
        return opToken;
    }

    public String getToken() {
        return token;
    }

    public String getOperator() {
        return operator;
    }
}
