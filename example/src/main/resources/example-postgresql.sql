-- The example's data: merchant DEMO may take 10,000 to 50,000,000 through the international card
-- bank (sub bank 123PCC on CYBERSOURCE), up to 5 payments and 100,000,000 a day on one card.
INSERT INTO bank (code, min_amount, max_amount, amount_per_day, trans_per_day)
VALUES ('CYBERSOURCE', 10000, 50000000, 100000000, 5) ON CONFLICT DO NOTHING;
INSERT INTO sub_bank (code, bank_code, active) VALUES ('123PCC', 'CYBERSOURCE', true) ON CONFLICT DO NOTHING;
INSERT INTO merchant (code, min_amount, max_amount) VALUES ('DEMO', 10000, 50000000) ON CONFLICT DO NOTHING;
INSERT INTO merchant_bank (merchant_code, sub_bank_code) VALUES ('DEMO', '123PCC') ON CONFLICT DO NOTHING;
