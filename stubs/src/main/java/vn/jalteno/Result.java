// Stand-in for the framework's vn.jalteno.Result: a result code with optional data and description.
package vn.jalteno;

/**
 * A code given as text (a remote service's own code) is kept as that text: getCode() answers the
 * ResultCode of the same name, or SystemError when there is none, and toString() shows the text.
 */
public class Result<T> {
    private final String code;
    private final T data;
    private final String desc;

    public Result(ResultCode code) {
        this(code, null, null);
    }

    public Result(ResultCode code, String desc) {
        this(code, null, desc);
    }

    public Result(ResultCode code, T data, String desc) {
        this(code.name(), data, desc);
    }

    public Result(String code, T data, String desc) {
        this.code = code;
        this.data = data;
        this.desc = desc;
    }

    public ResultCode getCode() {
        for (ResultCode value : ResultCode.values()) {
            if (value.name().equals(code)) return value;
        }
        return ResultCode.SystemError;
    }

    public T getData() {
        return data;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public String toString() {
        return desc == null ? code : code + '-' + desc;
    }
}
