/*
 * Implements PushDao on a Room database holding the pushes table. Writes go through an
 * insert-or-replace adapter and two shared delete statements, and each write runs in its own
 * transaction after asserting it is not inside a suspending transaction. getAll and observeAll use
 * the same cursor-to-PushMessage mapping, reading rows in descending id order. Dates move across
 * the table as epoch milliseconds through DateConverters, and a null Date is stored as SQL NULL.
 */
package app.push2;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

public final class PushDaoImpl implements PushDao {
  /**
   * Database that owns every statement below and is used for all transactions and queries.
   */
  private final RoomDatabase __db;

  /**
   * Binds one PushMessage into the seven-column insert and is reused for every insert call.
   */
  private final EntityInsertionAdapter __insertionAdapterOfPushMessage;

  /**
   * Shared statement for deleteReceivedBefore; each call acquires it, binds its single parameter
   * again and releases it when finished.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteBefore;

  /**
   * Shared statement for deleteAll; it takes no parameters but follows the same acquire and
   * release order.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public PushDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPushMessage = new EntityInsertionAdapter(__db) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) writes an id of 0 as NULL, so a new message gets its key from the table,
        // while any other id replaces the row it conflicts with; for example, id 0 adds a row and
        // id 5 overwrites row 5.
        return "INSERT OR REPLACE INTO `pushes` (`id`,`title`,`message`,`type`,`received_at`,`alarm_deadline`,`server_sent_at`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final Object value) {
        bindPushMessage(statement, (PushMessage) value);
      }

      protected void bindPushMessage(final SupportSQLiteStatement statement, final PushMessage value) {
        // The id is bound unchanged, and the nullif in the SQL handles the zero case.
        statement.bindLong(1, value.getId());
        // Bind indexes 1 to 7 must follow the column order in createQuery; a null string is bound
        // as NULL explicitly.
        if (value.getTitle() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getTitle());
        }
        if (value.getMessage() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getMessage());
        }
        if (value.getType() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getType());
        }
        // Each date becomes a millisecond long, and a null date binds NULL.
        final Long _tmp = DateConverters.toMillis(value.getReceivedAt());
        if (_tmp == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, _tmp);
        }
        final Long _tmp_1 = DateConverters.toMillis(value.getAlarmDeadline());
        if (_tmp_1 == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, _tmp_1);
        }
        final Long _tmp_2 = DateConverters.toMillis(value.getServerSentAt());
        if (_tmp_2 == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, _tmp_2);
        }
      }
    };
    this.__preparedStmtOfDeleteBefore = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The comparison is strict, and rows whose received_at is NULL never match, so they are
        // kept.
        final var _query = "DELETE FROM pushes WHERE received_at < ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final var _query = "DELETE FROM pushes";
        return _query;
      }
    };
  }

  /**
   * No custom type converters need to be registered for this DAO.
   */
  public static List getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public long insert(final PushMessage pushMessage) {
    this.__db.assertNotSuspendingTransaction();
    // The insert runs inside a transaction; if it throws, setTransactionSuccessful is skipped and
    // endTransaction rolls the insert back.
    __db.beginTransaction();
    try {
      // Returns the row id of the row that was written.
      final long _result = __insertionAdapterOfPushMessage.insertAndReturnId(pushMessage);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteReceivedBefore(final Date deadline) {
    this.__db.assertNotSuspendingTransaction();
    // Acquired before binding and returned to the shared statement in the outer finally, after the
    // transaction has ended.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBefore.acquire();
    // A null deadline binds NULL, and received_at < NULL is never true, so the call deletes
    // nothing.
    final Long _tmp = DateConverters.toMillis(deadline);
    if (_tmp == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindLong(1, _tmp);
    }
    try {
      // The inner try ends the transaction and the outer try releases the statement, so a failed
      // delete still does both in that order.
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteBefore.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    this.__db.assertNotSuspendingTransaction();
    // Same acquire, transaction and release order as deleteReceivedBefore, but with nothing to
    // bind.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List getAll() {
    final var _sql = "SELECT * FROM pushes ORDER BY id DESC";
    // The query has zero arguments, and the pooled query object is released in the finally below.
    final var _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.__db.assertNotSuspendingTransaction();
    final var _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once before the loop, and a missing column throws.
      final var _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final var _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final var _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
      final var _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final var _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "received_at");
      final var _cursorIndexOfAlarmDeadline = CursorUtil.getColumnIndexOrThrow(_cursor, "alarm_deadline");
      final var _cursorIndexOfServerSentAt = CursorUtil.getColumnIndexOrThrow(_cursor, "server_sent_at");
      // The list is sized to the row count; with no rows, an empty list is returned.
      final var _result = new ArrayList(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final var _item = new PushMessage();
        final int _tmpId;
        // id is read as an int and has no null check, so a NULL id reads as 0.
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpTitle;
        // A NULL text column becomes a null field instead of a string.
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        _item.setTitle(_tmpTitle);
        final String _tmpMessage;
        if (_cursor.isNull(_cursorIndexOfMessage)) {
          _tmpMessage = null;
        } else {
          _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
        }
        _item.setMessage(_tmpMessage);
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        _item.setType(_tmpType);
        final Long _tmp;
        // A NULL timestamp gives a null Date; a stored 1000 becomes a Date one second after the
        // epoch.
        if (_cursor.isNull(_cursorIndexOfReceivedAt)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfReceivedAt);
        }
        final Date _tmpReceivedAt = DateConverters.fromMillis(_tmp);
        _item.setReceivedAt(_tmpReceivedAt);
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfAlarmDeadline)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfAlarmDeadline);
        }
        final Date _tmpAlarmDeadline = DateConverters.fromMillis(_tmp_1);
        _item.setAlarmDeadline(_tmpAlarmDeadline);
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfServerSentAt)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfServerSentAt);
        }
        final Date _tmpServerSentAt = DateConverters.fromMillis(_tmp_2);
        _item.setServerSentAt(_tmpServerSentAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even if mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData observeAll() {
    final var _sql = "SELECT * FROM pushes ORDER BY id DESC";
    final var _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The LiveData runs call again each time the pushes table is invalidated, for example after
    // insert or either delete; false means the query does not run in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[] { "pushes" }, false, new Callable() {
      @Override
      public List call() {
        // Each run opens and closes its own cursor but reuses _statement, so the statement must
        // stay acquired across runs.
        final var _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final var _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final var _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final var _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
          final var _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final var _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "received_at");
          final var _cursorIndexOfAlarmDeadline = CursorUtil.getColumnIndexOrThrow(_cursor, "alarm_deadline");
          final var _cursorIndexOfServerSentAt = CursorUtil.getColumnIndexOrThrow(_cursor, "server_sent_at");
          final var _result = new ArrayList(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final var _item = new PushMessage();
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            _item.setTitle(_tmpTitle);
            final String _tmpMessage;
            if (_cursor.isNull(_cursorIndexOfMessage)) {
              _tmpMessage = null;
            } else {
              _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
            }
            _item.setMessage(_tmpMessage);
            final String _tmpType;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmpType = null;
            } else {
              _tmpType = _cursor.getString(_cursorIndexOfType);
            }
            _item.setType(_tmpType);
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfReceivedAt)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfReceivedAt);
            }
            final Date _tmpReceivedAt = DateConverters.fromMillis(_tmp);
            _item.setReceivedAt(_tmpReceivedAt);
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfAlarmDeadline)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfAlarmDeadline);
            }
            final Date _tmpAlarmDeadline = DateConverters.fromMillis(_tmp_1);
            _item.setAlarmDeadline(_tmpAlarmDeadline);
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfServerSentAt)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfServerSentAt);
            }
            final Date _tmpServerSentAt = DateConverters.fromMillis(_tmp_2);
            _item.setServerSentAt(_tmpServerSentAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The query is released only when this callable is finalized, because every invalidation
        // reuses it.
        _statement.release();
      }
    });
  }
}
