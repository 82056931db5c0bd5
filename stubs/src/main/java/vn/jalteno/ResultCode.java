// Stand-in for the framework's vn.jalteno.ResultCode: the codes this library names.
package vn.jalteno;

public enum ResultCode {
    Success,
    SystemError,
    InvalidInput,
    NotFound,
    Exists,
    NeedUpdate,
    TokenExpired,
    Timeout,
    RedirectRequired,
    SpecifiedBankIsInactive
}
