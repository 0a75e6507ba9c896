/*
 * Checks that triggers on sakila.film keep sakila.film_text in step with inserts, updates and
 * deletes, and that SakilaTrigger logs each firing at FINE. Each test gets a fresh in-memory H2
 * database loaded from sakila.sql and seeded with two films. The update helper runs parameterised
 * statements, and filmText reads film_text back as "id|title|description" strings in film_id
 * order. The logging test attaches a collecting handler to SakilaTrigger's logger for two
 * statements, then removes it.
 */
package com.veldetix.dbvis.db.h2.sakila;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the triggers in an in-memory H2 database built from the shipped sakila.sql script.
 */
class SakilaTriggerTest {
    private Connection conn;

    @BeforeEach
    void open() throws SQLException {
        // An unnamed mem: URL gives each connection its own database, dropped when it closes, so
        // tests never see each other's rows.
        conn = DriverManager.getConnection("jdbc:h2:mem:;INIT=RUNSCRIPT FROM 'classpath:sakila.sql'");
        update("INSERT INTO sakila.film (film_id, title, description) VALUES (?, ?, ?)", 1, "ACADEMY DINOSAUR", "An epic drama");
        // A null description shows up in filmText as the text "null".
        update("INSERT INTO sakila.film (film_id, title, description) VALUES (?, ?, ?)", 2, "ACE GOLDFINGER", null);
    }

    @AfterEach
    void close() throws SQLException {
        conn.close();
    }

    @Test
    void insertAddsFilmText() throws SQLException {
        assertEquals(List.of("1|ACADEMY DINOSAUR|An epic drama", "2|ACE GOLDFINGER|null"), filmText());
    }

    @Test
    void updateMirrorsColumnsAndChangedId() throws SQLException {
        update("UPDATE sakila.film SET title = ?, description = ? WHERE film_id = ?", "ACADEMY", "A short drama", 1);
        // Changing the key must move the film_text row to id 3 rather than leave a row with id 2.
        update("UPDATE sakila.film SET film_id = ? WHERE film_id = ?", 3, 2);
        assertEquals(List.of("1|ACADEMY|A short drama", "3|ACE GOLDFINGER|null"), filmText());
    }

    @Test
    void deleteRemovesFilmText() throws SQLException {
        update("DELETE FROM sakila.film WHERE film_id = ?", 1);
        assertEquals(List.of("2|ACE GOLDFINGER|null"), filmText());
    }

    @Test
    void fineLogShowsTriggerAndRows() throws SQLException {
        final Logger logger = Logger.getLogger(SakilaTrigger.class.getName());
        final List<String> messages = new ArrayList<>();
        final Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        handler.setLevel(Level.FINE);
        logger.addHandler(handler);
        // Both levels are needed: at the default level the logger would drop FINE records before
        // the handler sees them.
        logger.setLevel(Level.FINE);
        try {
            update("INSERT INTO sakila.film (film_id, title) VALUES (?, ?)", 4, "AFRICAN EGG");
            update("DELETE FROM sakila.film WHERE film_id = ?", 4);
        } finally {
            logger.removeHandler(handler);
            // A null level makes the logger inherit its parent's level again.
            logger.setLevel(null);
        }
        assertEquals(2, messages.size(), messages.toString());
        // Each message is the trigger name, then tab-indented OLD ROW and NEW ROW lines, with null
        // for the row that does not exist.
        final String[] insert = messages.get(0).split("\n");
        assertEquals("ins_film", insert[0]);
        assertEquals("\tOLD ROW: null", insert[1]);
        assertTrue(insert[2].startsWith("\tNEW ROW: "), insert[2]);
        // Only the tail is fixed; the text before "|3 columns" is not checked. DESCRIPTION is null
        // because the insert left it out.
        assertTrue(insert[2].endsWith("|3 columns|FILM_ID=[4]|TITLE=[AFRICAN EGG]|DESCRIPTION=[null]"), insert[2]);
        final String[] delete = messages.get(1).split("\n");
        assertEquals("del_film", delete[0]);
        assertTrue(delete[1].endsWith("|3 columns|FILM_ID=[4]|TITLE=[AFRICAN EGG]|DESCRIPTION=[null]"), delete[1]);
        assertEquals("\tNEW ROW: null", delete[2]);
    }

    private void update(String sql, Object... params) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are numbered from 1, so array index 0 binds parameter 1.
                stmt.setObject(i + 1, params[i]);
            }
            stmt.executeUpdate();
        }
    }

    private List<String> filmText() throws SQLException {
        final List<String> rows = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement("SELECT film_id, title, description FROM sakila.film_text ORDER BY film_id");
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                // Concatenating a null getString result yields "null", matching the expected
                // strings.
                rows.add(rs.getInt(1) + "|" + rs.getString(2) + "|" + rs.getString(3));
            }
        }
        return rows;
    }
}
