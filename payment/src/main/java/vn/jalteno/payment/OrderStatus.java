package vn.jalteno.payment;

/**
 * NEW: Order mới tạo
 * VERIFIED_PAYMENT: Đã xác thực các thông tin thanh toán (token, bank code, payment method, ...),
 * VERIFIED_CARD: Đã xác thực thẻ
 * BANK_PROCESSING: Thẻ đang được xử lý bởi ngân hàng phát hành.
 */
public final class OrderStatus {
    /**
     * Codes are not in flow order because SUCCESS is 1, so compare them only for equality.
     */
    public static final int NEW = 0;
    public static final int VERIFIED_PAYMENT = 10;
    public static final int VERIFIED_CARD = 11;
    public static final int BANK_PROCESSING = 20;
    public static final int SUCCESS = 1;
}
