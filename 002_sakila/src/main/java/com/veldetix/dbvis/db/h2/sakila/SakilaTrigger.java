/*
 * Keeps the sakila.film_text table in step with film rows through H2 triggers: each nested
 * subclass handles one kind of change and mirrors a film's id, title and description into
 * film_text. Every fire method first logs the old and new rows, then runs one prepared statement
 * on the connection H2 passes in. The static helpers read the mirrored columns by label from
 * whichever row snapshot H2 supplies.
 */
package com.veldetix.dbvis.db.h2.sakila;

import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.h2.tools.TriggerAdapter;

public abstract class SakilaTrigger extends TriggerAdapter {
    private static final Logger LOG = Logger.getLogger(SakilaTrigger.class.getName());

    @Override
    public void init(Connection conn, String schemaName, String triggerName, String tableName, boolean before, int type) throws SQLException {
        super.init(conn, schemaName, triggerName, tableName, before, type);
    }

    /**
     * The row text is built only when FINE is enabled, so the metadata walk costs nothing at
     * normal log levels.
     */
    protected void log(ResultSet oldRow, ResultSet newRow) {
        if (LOG.isLoggable(Level.FINE)) {
            final StringJoiner log = new StringJoiner("\n");
            log.add(this.getClass().getSimpleName());
            log.add("\tOLD ROW: " + toString(oldRow));
            log.add("\tNEW ROW: " + toString(newRow));
            LOG.fine(log.toString());
        }
    }

    /**
     * Yields the row's own string, then the column count, then each label=[value], joined by "|";
     * for a two-column row with film_id 5 and title X the tail reads "2
     * columns|film_id=[5]|title=[X]", and a null row gives just "null".
     */
    private String toString(ResultSet row) {
        final StringJoiner out = new StringJoiner("|");
        out.add(String.valueOf(row));
        if (row != null) {
            try {
                final ResultSetMetaData md = row.getMetaData();
                final int columnCount = md.getColumnCount();
                out.add(columnCount + " columns");
                // JDBC column indexes start at 1, so the loop runs from 1 through columnCount
                // inclusive.
                for (int i = 1; i <= columnCount; i++) {
                    out.add(String.format("%s=[%s]", md.getColumnLabel(i), row.getObject(i)));
                }
            } catch (SQLException e) {
                // A metadata failure is appended to the text rather than thrown, so logging never
                // aborts the trigger.
                out.add("No metadata: " + e);
            }
        }

        return out.toString();
    }

    /**
     * These helpers look columns up by name, so the table carrying the trigger must expose
     * film_id, title and description.
     */
    private static String getTitle(ResultSet row) throws SQLException {
        return row.getString("title");
    }

    private static int getFilmId(ResultSet row) throws SQLException {
        return row.getInt("film_id");
    }

    private static Reader getDescription(ResultSet row) throws SQLException {
        return row.getCharacterStream("description");
    }

    public static class ins_film extends SakilaTrigger {
        @Override
        public void fire(Connection conn, ResultSet oldRow, ResultSet newRow) throws SQLException {
            log(oldRow, newRow);
            try (PreparedStatement stmt = conn.prepareStatement("INSERT INTO sakila.film_text (film_id, title, description) VALUES (?, ?, ?)")) {
                stmt.setInt(1, getFilmId(newRow));
                stmt.setString(2, getTitle(newRow));
                stmt.setClob(3, getDescription(newRow));
                stmt.executeUpdate();
            }
        }
    }

    public static class upd_film extends SakilaTrigger {
        @Override
        public void fire(Connection conn, ResultSet oldRow, ResultSet newRow) throws SQLException {
            log(oldRow, newRow);
            // film_text only needs updating when one of its mirrored columns changed
            boolean isUnchanged = getFilmId(oldRow) == getFilmId(newRow)
                    && getTitle(oldRow).equals(getTitle(newRow))
                    && Objects.equals(getDescription(oldRow), getDescription(newRow));
            if (!isUnchanged) {
                // SET takes the new film_id while WHERE matches the old one, so a changed id is
                // carried over to the existing film_text row.
                try (PreparedStatement stmt = conn.prepareStatement("UPDATE sakila.film_text SET title = ?, description = ?, film_id = ? WHERE film_id = ?")) {
                    stmt.setString(1, getTitle(newRow));
                    stmt.setClob(2, getDescription(newRow));
                    stmt.setInt(3, getFilmId(newRow));
                    stmt.setInt(4, getFilmId(oldRow));
                    stmt.executeUpdate();
                }
            }
        }
    }

    public static class del_film extends SakilaTrigger {
        @Override
        public void fire(Connection conn, ResultSet oldRow, ResultSet newRow) throws SQLException {
            log(oldRow, newRow);
            // Only the old row is read, since the deleted film's id is what identifies its
            // film_text row.
            try (PreparedStatement stmt = conn.prepareStatement("DELETE FROM sakila.film_text WHERE film_id = ?")) {
                stmt.setInt(1, getFilmId(oldRow));
                stmt.executeUpdate();
            }
        }
    }
}
