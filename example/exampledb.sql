-- Example database: the tables that Export.list() and the example query files use.
-- H2 runs this script on each connection, so it drops its tables first.
DROP TABLE IF EXISTS mnimeia_all;
DROP TABLE IF EXISTS eidi_diax_katigorias;
DROP TABLE IF EXISTS eidi_mnimeioy;
DROP TABLE IF EXISTS kratos;

CREATE TABLE eidi_diax_katigorias (kwd_db VARCHAR(10), kwd INT, suntomeysi_diax_katigorias VARCHAR(10));
CREATE TABLE eidi_mnimeioy (kwd_db VARCHAR(10), kwd INT, eidos VARCHAR(100));
CREATE TABLE kratos (kwd_db VARCHAR(10), kwd_kratoys INT, shortcut_kratoys VARCHAR(10));
CREATE TABLE mnimeia_all (kwd_db VARCHAR(10), kwd_am INT, local_kwd VARCHAR(20), onomasia VARCHAR(200),
	kwd_db_eidoys VARCHAR(10), kwd_eidoys INT, kwd_db_diax_katig VARCHAR(10), kwd_diax_katig INT,
	kwd_db_kratoys VARCHAR(10), kwd_kratoys INT);

INSERT INTO eidi_diax_katigorias VALUES ('GR', 1, 'A');
INSERT INTO eidi_mnimeioy VALUES ('GR', 1, 'Ναυάγιο'), ('GR', 2, 'Λιμάνι');
INSERT INTO kratos VALUES ('GR', 1, 'GR'), ('GR', 2, 'IT');
INSERT INTO mnimeia_all VALUES
	('GR', 100, 'GR-100', 'Ναυάγιο Αντικυθήρων', 'GR', 1, 'GR', 1, 'GR', 1),
	('GR', 101, 'GR-101', 'Λιμάνι Φαλάσαρνας', 'GR', 2, 'GR', 1, 'GR', 1),
	('GR', 102, 'GR-102', 'Ναυάγιο Πελοποννήσου', 'GR', 1, 'GR', 1, 'GR', 1),
	('GR', 200, 'IT-200', 'Ναυάγιο Ριάτσε', 'GR', 1, 'GR', 1, 'GR', 2);
