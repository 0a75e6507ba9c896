CREATE SCHEMA sakila;

CREATE TABLE sakila.film (
    film_id INT PRIMARY KEY,
    title VARCHAR(255) NOT NULL,
    description CLOB
);

CREATE TABLE sakila.film_text (
    film_id INT PRIMARY KEY,
    title VARCHAR(255) NOT NULL,
    description CLOB
);

CREATE TRIGGER sakila.ins_film AFTER INSERT ON sakila.film FOR EACH ROW CALL 'com.veldetix.dbvis.db.h2.sakila.SakilaTrigger$ins_film';
CREATE TRIGGER sakila.upd_film AFTER UPDATE ON sakila.film FOR EACH ROW CALL 'com.veldetix.dbvis.db.h2.sakila.SakilaTrigger$upd_film';
CREATE TRIGGER sakila.del_film AFTER DELETE ON sakila.film FOR EACH ROW CALL 'com.veldetix.dbvis.db.h2.sakila.SakilaTrigger$del_film';
