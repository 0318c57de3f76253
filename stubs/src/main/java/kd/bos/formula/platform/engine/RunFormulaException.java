// Stand-in for the host platform's formula service: a formula that cannot be parsed or run.
package kd.bos.formula.platform.engine;

public class RunFormulaException extends RuntimeException {
    public RunFormulaException(String message, Throwable cause) {
        super(message, cause);
    }
}
