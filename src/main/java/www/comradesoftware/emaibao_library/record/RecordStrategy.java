/*
 * Contract for a recorder: prepare, start, stop, amplitude, output path and old-file cleanup.
 */
package www.comradesoftware.emaibao_library.record;

public interface RecordStrategy {
    void ready();
    double getAmplitude();
    void start();
    void stop();
    void deleteOldFile();
    public String getFilePath();

}
