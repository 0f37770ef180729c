/*
 * Mutable holder for the three file-level numbers used to walk a DBF file: the record count, the
 * header length and the length of one record. The values are set within the package and not
 * checked here.
 */
package com.melrinia.imp.core.converter.dbf;

/**
 * Заголовок DBF-файла.
 */
class DbfFileHeader {

    private int totalRecordCount;
    private int headerLength;
    private int singleRecordLength;

    int getTotalRecordCount() {
        return totalRecordCount;
    }

    void setTotalRecordCount(int totalRecordCount) {
        this.totalRecordCount = totalRecordCount;
    }

    int getHeaderLength() {
        return headerLength;
    }

    void setHeaderLength(int headerLength) {
        this.headerLength = headerLength;
    }

    int getSingleRecordLength() {
        return singleRecordLength;
    }

    void setSingleRecordLength(int singleRecordLength) {
        this.singleRecordLength = singleRecordLength;
    }
}
