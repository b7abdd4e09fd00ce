/*
 * Reports the processor count the Java runtime says is available.
 */
package app.system;

abstract class CpuUtils {

    static int getProcessorCount() {
        return Runtime.getRuntime().availableProcessors();
    }

}
