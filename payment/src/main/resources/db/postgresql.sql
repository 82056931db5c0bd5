-- Schema of the database under the Oracle name, on PostgreSQL (which stands in for Oracle):
-- the tables and one function per {call SP_...} in the library. Each function's parameters
-- follow the order and types that its caller binds and registers; its OUT parameters come back
-- in that order. Safe to load twice.

CREATE TABLE IF NOT EXISTS merchant (
    code        varchar(50) PRIMARY KEY,
    min_amount  numeric NOT NULL,
    max_amount  numeric NOT NULL
);

CREATE TABLE IF NOT EXISTS bank (
    code            varchar(50) PRIMARY KEY,
    min_amount      numeric NOT NULL,
    max_amount      numeric NOT NULL,
    amount_per_day  bigint NOT NULL,
    trans_per_day   integer NOT NULL
);

-- A sub bank (e.g. 123PCC) is the code a merchant picks; it runs on a bank (e.g. CYBERSOURCE).
CREATE TABLE IF NOT EXISTS sub_bank (
    code       varchar(50) PRIMARY KEY,
    bank_code  varchar(50) NOT NULL REFERENCES bank (code),
    active     boolean NOT NULL DEFAULT true
);

-- The sub banks each merchant may use.
CREATE TABLE IF NOT EXISTS merchant_bank (
    merchant_code  varchar(50) NOT NULL REFERENCES merchant (code),
    sub_bank_code  varchar(50) NOT NULL REFERENCES sub_bank (code),
    PRIMARY KEY (merchant_code, sub_bank_code)
);

CREATE SEQUENCE IF NOT EXISTS order_no_seq;

CREATE TABLE IF NOT EXISTS orders (
    order_no       varchar(30) PRIMARY KEY,
    merchant_code  varchar(50) NOT NULL REFERENCES merchant (code),
    trans_id       varchar(100) NOT NULL,
    sub_bank_code  varchar(50),
    bank_code      varchar(50),
    amount         numeric NOT NULL,
    description    varchar(500),
    ex_info        varchar(4000),
    redirect_url   varchar(1000),
    status         integer NOT NULL DEFAULT 0,
    token          varchar(64),
    created_at     timestamp NOT NULL DEFAULT now(),
    UNIQUE (merchant_code, trans_id)
);

-- The card store: one row per card of a bank, by the card's hash.
CREATE TABLE IF NOT EXISTS card (
    id          varchar(40) PRIMARY KEY,
    bank_code   varchar(50) NOT NULL,
    hash        varchar(128) NOT NULL,
    status      integer NOT NULL DEFAULT 0,
    valid_thru  date,
    token       varchar(1000),
    type        varchar(20),
    first_six   varchar(6),
    last_four   varchar(4),
    UNIQUE (bank_code, hash)
);

-- Tokens that the card store issues to a merchant (and its user) for a card.
CREATE TABLE IF NOT EXISTS mi_token (
    token          varchar(64) PRIMARY KEY,
    card_id        varchar(40) NOT NULL REFERENCES card (id),
    merchant_code  varchar(50) NOT NULL,
    user_id        varchar(100),
    status         integer NOT NULL
);

-- BankConfig: 1; merchants (code, min, max); merchant bank mappings (merchant, sub bank, bank);
-- banks (code, min, max).
CREATE OR REPLACE FUNCTION sp_mi_get_config(OUT o_ret integer, OUT o_merchants refcursor,
        OUT o_mappings refcursor, OUT o_banks refcursor)
LANGUAGE plpgsql AS $$
BEGIN
    OPEN o_merchants FOR SELECT code, min_amount, max_amount FROM merchant;
    OPEN o_mappings FOR
        SELECT mb.merchant_code, mb.sub_bank_code, s.bank_code
        FROM merchant_bank mb JOIN sub_bank s ON s.code = mb.sub_bank_code;
    OPEN o_banks FOR SELECT code, min_amount, max_amount FROM bank;
    o_ret := 1;
END $$;

-- BankConfiguration: 1; banks (code, amount per day, transactions per day).
CREATE OR REPLACE FUNCTION sp_get_bank_config(OUT o_ret integer, OUT o_banks refcursor)
LANGUAGE plpgsql AS $$
BEGIN
    OPEN o_banks FOR SELECT code, amount_per_day, trans_per_day FROM bank;
    o_ret := 1;
END $$;

-- Card.getByHashValue: 1 when the card is in the store; 2 when it was not and has been added now
-- (status 0, new). Both come with the row (id, status, valid thru).
CREATE OR REPLACE FUNCTION sp_cardstore_get_card(p_bank_code varchar, p_hash varchar,
        OUT o_ret integer, OUT o_desc varchar, OUT o_card refcursor)
LANGUAGE plpgsql AS $$
DECLARE
    v_id varchar;
BEGIN
    IF p_bank_code IS NULL OR p_hash IS NULL THEN
        o_ret := -1;
        o_desc := 'bank code and hash are required';
        RETURN;
    END IF;
    SELECT id INTO v_id FROM card WHERE bank_code = p_bank_code AND hash = p_hash;
    IF v_id IS NULL THEN
        INSERT INTO card (id, bank_code, hash, status)
        VALUES (gen_random_uuid()::varchar, p_bank_code, p_hash, 0) RETURNING id INTO v_id;
        o_ret := 2;
        o_desc := 'Card added';
    ELSE
        o_ret := 1;
        o_desc := 'Card found';
    END IF;
    OPEN o_card FOR SELECT id, status, valid_thru FROM card WHERE id = v_id;
END $$;

-- Card.updateToken: 1 on success; -1 when there is no such card.
CREATE OR REPLACE FUNCTION sp_card_update_token(p_id varchar, p_token varchar, p_type varchar,
        p_first_six varchar, p_last_four varchar, p_valid_thru date,
        OUT o_ret integer, OUT o_desc varchar)
LANGUAGE plpgsql AS $$
BEGIN
    UPDATE card SET token = p_token, type = p_type, first_six = p_first_six,
        last_four = p_last_four, valid_thru = p_valid_thru
    WHERE id = p_id;
    IF NOT FOUND THEN
        o_ret := -1;
        o_desc := 'Card not found';
    ELSE
        o_ret := 1;
        o_desc := 'Success';
    END IF;
END $$;

-- Card.updateValidThruWithoutRemap: 1 on success; -1 when there is no such card.
CREATE OR REPLACE FUNCTION sp_card_up_valid_to_not_remap(p_id varchar, p_valid_thru date,
        OUT o_ret integer, OUT o_desc varchar)
LANGUAGE plpgsql AS $$
BEGIN
    UPDATE card SET valid_thru = p_valid_thru WHERE id = p_id;
    IF NOT FOUND THEN
        o_ret := -1;
        o_desc := 'Card not found';
    ELSE
        o_ret := 1;
        o_desc := 'Success';
    END IF;
END $$;

-- Card.generateToken: 1 with a new token; -2 with the token that already exists for that card,
-- merchant and user; -1 when there is no such card.
CREATE OR REPLACE FUNCTION sp_cardstore_create_mi_token(p_card_id varchar, p_merchant varchar,
        p_user_id varchar, p_status integer,
        OUT o_ret integer, OUT o_desc varchar, OUT o_token varchar)
LANGUAGE plpgsql AS $$
BEGIN
    SELECT token INTO o_token FROM mi_token
    WHERE card_id = p_card_id AND merchant_code = p_merchant
        AND user_id IS NOT DISTINCT FROM p_user_id;
    IF o_token IS NOT NULL THEN
        o_ret := -2;
        o_desc := 'Token exists';
        RETURN;
    END IF;
    IF NOT EXISTS (SELECT 1 FROM card WHERE id = p_card_id) THEN
        o_ret := -1;
        o_desc := 'Card not found';
        RETURN;
    END IF;
    o_token := replace(gen_random_uuid()::varchar, '-', '');
    INSERT INTO mi_token (token, card_id, merchant_code, user_id, status)
    VALUES (o_token, p_card_id, p_merchant, p_user_id, p_status);
    o_ret := 1;
    o_desc := 'Success';
END $$;

-- Token.active: 1 when the merchant's token is made active (status 1); -1 when the merchant has
-- no such token.
CREATE OR REPLACE FUNCTION sp_card_active_token(p_token varchar, p_merchant varchar,
        OUT o_ret integer, OUT o_desc varchar)
LANGUAGE plpgsql AS $$
BEGIN
    UPDATE mi_token SET status = 1 WHERE token = p_token AND merchant_code = p_merchant;
    IF NOT FOUND THEN
        o_ret := -1;
        o_desc := 'Token not found';
    ELSE
        o_ret := 1;
        o_desc := 'Success';
    END IF;
END $$;

-- Orders.getByOrderNo, Order.queryStatus(orderNo): 1 with the row (status, merchant, trans id,
-- sub bank, bank, amount, extra info); -10 when there is no such order.
CREATE OR REPLACE FUNCTION sp_mi_get_order(p_order_no varchar,
        OUT o_ret numeric, OUT o_desc varchar, OUT o_order refcursor)
LANGUAGE plpgsql AS $$
BEGIN
    IF NOT EXISTS (SELECT 1 FROM orders WHERE order_no = p_order_no) THEN
        o_ret := -10;
        o_desc := 'Order not found';
        RETURN;
    END IF;
    OPEN o_order FOR
        SELECT status, merchant_code, trans_id, sub_bank_code, bank_code, amount, ex_info
        FROM orders WHERE order_no = p_order_no;
    o_ret := 1;
    o_desc := 'Success';
END $$;

-- Order.queryStatus(merchant, transId): 1 with the row (status, bank, first six, last four,
-- token, trans id, amount, order number), the card columns from the order's token; -10 when none.
CREATE OR REPLACE FUNCTION sp_mi_token_get_order_by_m_id(p_trans_id varchar, p_merchant varchar,
        OUT o_ret numeric, OUT o_desc varchar, OUT o_order refcursor)
LANGUAGE plpgsql AS $$
BEGIN
    IF NOT EXISTS (SELECT 1 FROM orders WHERE trans_id = p_trans_id AND merchant_code = p_merchant) THEN
        o_ret := -10;
        o_desc := 'Order not found';
        RETURN;
    END IF;
    OPEN o_order FOR
        SELECT o.status, o.bank_code, c.first_six, c.last_four, o.token, o.trans_id, o.amount, o.order_no
        FROM orders o
            LEFT JOIN mi_token t ON t.token = o.token
            LEFT JOIN card c ON c.id = t.card_id
        WHERE o.trans_id = p_trans_id AND o.merchant_code = p_merchant;
    o_ret := 1;
    o_desc := 'Success';
END $$;

-- Order.create: 1 with a new order number (123P...) and the redirect URL; 6206 when the
-- merchant's trans id exists already; 6203 when the sub bank given is not an active sub bank;
-- -1 when there is no such merchant. p_flag is kept as given.
CREATE OR REPLACE FUNCTION sp_mi_token_create_soporder(p_trans_id varchar, p_merchant varchar,
        p_sub_bank varchar, p_desc varchar, p_amount numeric, p_ex_info varchar,
        p_redirect_url varchar, p_flag integer,
        OUT o_order_no varchar, OUT o_redirect_url varchar, OUT o_ret numeric, OUT o_desc varchar)
LANGUAGE plpgsql AS $$
DECLARE
    v_bank_code varchar;
BEGIN
    IF NOT EXISTS (SELECT 1 FROM merchant WHERE code = p_merchant) THEN
        o_ret := -1;
        o_desc := 'Merchant not found';
        RETURN;
    END IF;
    IF EXISTS (SELECT 1 FROM orders WHERE merchant_code = p_merchant AND trans_id = p_trans_id) THEN
        o_ret := 6206;
        o_desc := 'Trans id exists';
        RETURN;
    END IF;
    IF p_sub_bank IS NOT NULL THEN
        SELECT bank_code INTO v_bank_code FROM sub_bank WHERE code = p_sub_bank AND active;
        IF v_bank_code IS NULL THEN
            o_ret := 6203;
            o_desc := 'Sub bank is inactive';
            RETURN;
        END IF;
    END IF;
    o_order_no := '123P' || lpad(nextval('order_no_seq')::varchar, 10, '0');
    INSERT INTO orders (order_no, merchant_code, trans_id, sub_bank_code, bank_code, amount,
        description, ex_info, redirect_url, status)
    VALUES (o_order_no, p_merchant, p_trans_id, p_sub_bank, v_bank_code, p_amount,
        p_desc, p_ex_info, p_redirect_url, 0);
    o_redirect_url := p_redirect_url;
    o_ret := 1;
    o_desc := 'Success';
END $$;

-- Order.updateBankCode: 1 with the order's redirect URL and the bank code of the sub bank;
-- 6200 when the merchant may not use that sub bank; -10 when the merchant has no such order.
CREATE OR REPLACE FUNCTION sp_mi_update_bank_code(p_order_no varchar, p_merchant varchar,
        p_sub_bank varchar, OUT o_ret numeric, OUT o_redirect_url varchar, OUT o_bank_code varchar)
LANGUAGE plpgsql AS $$
BEGIN
    IF NOT EXISTS (SELECT 1 FROM orders WHERE order_no = p_order_no AND merchant_code = p_merchant) THEN
        o_ret := -10;
        RETURN;
    END IF;
    SELECT s.bank_code INTO o_bank_code
    FROM merchant_bank mb JOIN sub_bank s ON s.code = mb.sub_bank_code
    WHERE mb.merchant_code = p_merchant AND mb.sub_bank_code = p_sub_bank;
    IF o_bank_code IS NULL THEN
        o_ret := 6200;
        RETURN;
    END IF;
    UPDATE orders SET sub_bank_code = p_sub_bank, bank_code = o_bank_code
    WHERE order_no = p_order_no
    RETURNING redirect_url INTO o_redirect_url;
    o_ret := 1;
END $$;

-- Order.updateToken: 1 when the token is set on the order; -1 when there is no such order; -3
-- when the token is not one of the order's merchant.
CREATE OR REPLACE FUNCTION sp_token_pay_get_order(p_order_no varchar, p_token varchar,
        OUT o_ret numeric, OUT o_desc varchar)
LANGUAGE plpgsql AS $$
DECLARE
    v_merchant varchar;
BEGIN
    SELECT merchant_code INTO v_merchant FROM orders WHERE order_no = p_order_no;
    IF v_merchant IS NULL THEN
        o_ret := -1;
        o_desc := 'Order not found';
        RETURN;
    END IF;
    IF NOT EXISTS (SELECT 1 FROM mi_token WHERE token = p_token AND merchant_code = v_merchant) THEN
        o_ret := -3;
        o_desc := 'Token not found';
        RETURN;
    END IF;
    UPDATE orders SET token = p_token WHERE order_no = p_order_no;
    o_ret := 1;
    o_desc := 'Success';
END $$;
