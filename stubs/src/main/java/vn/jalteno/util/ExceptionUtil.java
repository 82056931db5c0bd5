// Stand-in for the framework's vn.jalteno.util.ExceptionUtil.
package vn.jalteno.util;

public enum ExceptionUtil {
    Instance;

    /**
     * The exception and its causes, each as class name and message, on one line.
     */
    public String getAsOneLineString(Throwable ex) {
        StringBuilder builder = new StringBuilder();
        for (Throwable t = ex; t != null; t = t.getCause()) {
            if (t != ex) builder.append(" <- ");
            builder.append(t.getClass().getName()).append(": ").append(t.getMessage());
        }
        return builder.toString().replace('\n', ' ').replace('\r', ' ');
    }
}
