package app.response;

// Library internals (androidx Room SharedSQLiteStatement) that were kept inside JsonParser,
// CardParser and StationParser. Nothing in the app calls them; kept out of the build.

import app.work.AcquireTask;
import app.core.Coordinates;
import androidx.work.impl.WorkDatabase;
import java.util.concurrent.atomic.AtomicBoolean;
import app.db.SqlStatement;

abstract class JsonParserLibrary {

    // From JsonParser:

    public JsonParser(WorkDatabase database) {
        Intrinsics.checkNotNullParameter(database, "database");
        primaryKeys = database;
        // Starts false, so the first acquireStatement call gets the cached statement.
        secondaryKeys = new AtomicBoolean(false);
        AcquireTask task = new AcquireTask(2, this);
        extraKeys = new Coordinates(task);
    }

    /**
     * Needs the WorkDatabase constructor. compareAndSet lets only one holder use the cached
     * statement at a time. A concurrent or re-entrant caller gets a new statement from
     * createStatement.
     */
    public SqlStatement acquireStatement() {
        WorkDatabase db = (WorkDatabase) this.primaryKeys;
        db.a();

        AtomicBoolean available = (AtomicBoolean) this.secondaryKeys;
        if (available.compareAndSet(false, true)) {
            Coordinates cache = (Coordinates) this.extraKeys;
            return (SqlStatement) cache.a();
        }

        return createStatement();
    }

    public SqlStatement createStatement() {
        // getQuery comes from the subclass and is read before the database is touched.
        String query = getQuery();

        WorkDatabase db = (WorkDatabase) this.primaryKeys;
        db.getClass();
        db.a();
        db.b();

        return db.h().m().d(query);
    }

    public abstract String getQuery();
    public void releaseStatement(SqlStatement statement) {
        Intrinsics.checkNotNullParameter(statement, "statement");

        Coordinates cache = (Coordinates) this.extraKeys;
        // Only returning the cached instance frees it. Any other statement leaves the flag
        // unchanged.
        if (statement == (SqlStatement) cache.a()) {
            AtomicBoolean available = (AtomicBoolean) this.secondaryKeys;
            available.set(false);
        }
    }


    // From CardParser.java:
    // This parser has no database query.
    @Override
    public String getQuery() {
        // So createStatement and acquireStatement cannot be used on this parser.
        throw new UnsupportedOperationException();
    }

    // From StationParser.java:
    // This parser has no database query.
    @Override
    public String getQuery() {
        // So createStatement and acquireStatement cannot be used here.
        throw new UnsupportedOperationException();
    }

}
