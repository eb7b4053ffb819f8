package kz.melrano.ar.Model;

/**
 * The "meta" part of a server answer.
 */
public class Meta {
    private ErrorItem error;

    public ErrorItem getError() {
        return error;
    }

    public void setError(ErrorItem error) {
        this.error = error;
    }
}
