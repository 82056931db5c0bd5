-- Schema of the database under the MySQL name, on MariaDB: the international card number vault
-- behind InternationalCard.setCN / getCN. Safe to load twice.

CREATE TABLE IF NOT EXISTS card_number (
    id      VARBINARY(64) PRIMARY KEY,
    number  VARBINARY(256) NOT NULL
);

DELIMITER //

-- 1 when the card's (encrypted) number is stored under its id; -1 for an empty input.
CREATE OR REPLACE PROCEDURE SP_CREATE_NUMBER(IN p_id VARBINARY(64), IN p_number VARBINARY(256), OUT p_ret INT)
BEGIN
    IF p_id IS NULL OR p_number IS NULL THEN
        SET p_ret = -1;
    ELSE
        REPLACE INTO card_number (id, number) VALUES (p_id, p_number);
        SET p_ret = 1;
    END IF;
END //

-- 1 with the number stored under the id; -10 when there is none.
CREATE OR REPLACE PROCEDURE SP_GET_NUMBER(IN p_id VARBINARY(64), OUT p_number VARBINARY(256), OUT p_ret INT)
BEGIN
    SET p_number = (SELECT number FROM card_number WHERE id = p_id);
    SET p_ret = IF(p_number IS NULL, -10, 1);
END //

DELIMITER ;
