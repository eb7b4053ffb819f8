/*
 * Plain holder for the error part of meta. Only the flag and error_detail can be read back; code
 * can be set but has no getter here.
 */
package kz.melrano.ar.Model;

/**
 * The error flag, code and message of a server answer's meta.
 */
public class ErrorItem {
    private boolean hasError;
    private String code;
    private String error_detail;

    public boolean hasError() {
        return hasError;
    }

    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getError_detail() {
        return error_detail;
    }

    public void setError_detail(String error_detail) {
        this.error_detail = error_detail;
    }
}
