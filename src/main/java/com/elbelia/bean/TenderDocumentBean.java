/*
 * Describes one tender document by id, path, type and type id, all strings, plus an int counter.
 */
package com.elbelia.bean;

public class TenderDocumentBean {

    private String TenderDocumentId;
    private String DocumentPath;
    private String TenderDocumentType;
    private String TenderDocumentTypeId;
    /**
     * As an int it starts at 0 on a new instance until setCounter is called, while the String
     * fields start as null.
     */
    private int counter;


    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public String getDocumentPath() {
        return DocumentPath;
    }

    /**
     * The setters assign the upper-case fields without this because the parameter names begin
     * lower-case.
     */
    public void setDocumentPath(String documentPath) {
        DocumentPath = documentPath;
    }

    public String getTenderDocumentId() {
        return TenderDocumentId;
    }

    public void setTenderDocumentId(String tenderDocumentId) {
        TenderDocumentId = tenderDocumentId;
    }

    public String getTenderDocumentType() {
        return TenderDocumentType;
    }

    public void setTenderDocumentType(String tenderDocumentType) {
        TenderDocumentType = tenderDocumentType;
    }

    public String getTenderDocumentTypeId() {
        return TenderDocumentTypeId;
    }

    public void setTenderDocumentTypeId(String tenderDocumentTypeId) {
        TenderDocumentTypeId = tenderDocumentTypeId;
    }
}
