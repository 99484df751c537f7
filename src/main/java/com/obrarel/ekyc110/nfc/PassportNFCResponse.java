package com.obrarel.ekyc110.nfc;

/**
 * The result of a passport chip read as the host receives it: status, code, subcode and the record.
 */
public class PassportNFCResponse {
    private String status;
    private String code;
    private String subcode;
    private PassportNFCRecord passportNFCRecord;

    public void setStatus(String status) {
        this.status = status;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setSubcode(String subcode) {
        this.subcode = subcode;
    }

    public void setPassportNFCRecord(PassportNFCRecord passportNFCRecord) {
        this.passportNFCRecord = passportNFCRecord;
    }
}
