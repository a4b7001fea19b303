/*
 * Stores cloud processing jobs in a SQLite table named CloudJob through Room and exposes reads and
 * writes as suspending calls or a Flow. Inserts go through one insertion adapter, and the four
 * single-purpose UPDATE statements are reused across calls; each write runs inside its own
 * transaction. Reads map cursor rows back into CloudJob objects by column name. The control column
 * is stored as text and converted to and from JobControl by the two private helpers at the end.
 * Binders and mappers must agree on the same thirteen columns, so a schema change touches the
 * insert query, bind, and every row mapper.
 */
package app.cyrotix.capture.cloud_processing;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CloudJobsDao_Impl implements CloudJobsDao {
  // Database handle used by every query here; the adapter and the four shared statements are all
  // bound to it.
  private final RoomDatabase __db;

  // Holds a compiled INSERT statement that Room reuses between calls instead of preparing the SQL
  // each time.
  private final EntityInsertionAdapter<CloudJob> __insertionAdapterOfCloudJob;

  // Each shared statement is handed out by acquire and must be returned with release, which every
  // write method does in an outer finally block.
  private final SharedSQLiteStatement __preparedStmtOfRemote;

  private final SharedSQLiteStatement __preparedStmtOfUploaded;

  private final SharedSQLiteStatement __preparedStmtOfProgress;

  private final SharedSQLiteStatement __preparedStmtOfControl;

  public CloudJobsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCloudJob = new EntityInsertionAdapter<CloudJob>(__db) {
      @Override
      protected String createQuery() {
        // The thirteen placeholders are filled by position in bind below, so this column list and
        // the bind indices must stay in the same order. With OR ABORT, a constraint conflict makes
        // the statement throw rather than replace or skip the row.
        return "INSERT OR ABORT INTO `CloudJob` (`id`,`projectId`,`owner`,`payload`,`totalBytes`,`createdAt`,`control`,`status`,`remoteId`,`uploaded`,`percent`,`finalCredits`,`checkoutUrl`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, CloudJob entity) {
        stmt.bindString(1, entity.getId());
        stmt.bindString(2, entity.getProjectId());
        stmt.bindString(3, entity.getOwner());
        stmt.bindString(4, entity.getPayload());
        stmt.bindLong(5, entity.getTotalBytes());
        stmt.bindLong(6, entity.getCreatedAt());
        // Control is persisted as its constant name, the same text that the control update's
        // 'DONE' literal and the IN list in pending compare against.
        stmt.bindString(7, __JobControl_enumToString(entity.getControl()));
        stmt.bindString(8, entity.getStatus());
        // Only remoteId, finalCredits and checkoutUrl get a null check, so these three are the
        // columns this adapter can write as SQL NULL.
        if (entity.getRemoteId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, entity.getRemoteId());
        }
        stmt.bindLong(10, entity.getUploaded());
        stmt.bindLong(11, entity.getPercent());
        if (entity.getFinalCredits() == null) {
          stmt.bindNull(12);
        } else {
          // The Integer is unboxed and widened to a long for binding; a value of 120 is stored as
          // the integer 120.
          stmt.bindLong(12, entity.getFinalCredits());
        }
        if (entity.getCheckoutUrl() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, entity.getCheckoutUrl());
        }
      }
    };
    this.__preparedStmtOfRemote = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets the remote identifier for one job row matched by id; placeholder 1 is the value and
        // placeholder 2 the id.
        final String _query = "UPDATE CloudJob SET remoteId = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUploaded = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Replaces the uploaded byte count outright instead of adding to it, so calling uploaded
        // twice with 4096 leaves 4096, not 8192.
        final String _query = "UPDATE CloudJob SET uploaded = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfProgress = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Writes all four columns together, so passing null for credits or checkoutUrl clears any
        // stored value to NULL rather than keeping the old one.
        final String _query = "UPDATE CloudJob SET status = ?, percent = ?, finalCredits = ?, checkoutUrl = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfControl = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Rows whose control is already DONE are not matched, so once a job reaches DONE this
        // statement cannot move it back; control(id, RUN) on such a row changes zero rows and
        // reports nothing.
        final String _query = "UPDATE CloudJob SET control = ? WHERE id = ? AND control != 'DONE'";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final CloudJob job, final Continuation<? super Unit> $completion) {
    // The true flag marks this as a transactional call, so Room runs the Callable off the caller's
    // thread and resumes the coroutine through $completion with Unit when it finishes.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // If the insert throws, setTransactionSuccessful is skipped and endTransaction in the
        // finally block rolls the transaction back, so no partial row is left behind.
        __db.beginTransaction();
        try {
          __insertionAdapterOfCloudJob.insert(job);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object remote(final String id, final String remote,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Parameters are bound before the transaction opens; placeholder 1 takes the remote value
        // and placeholder 2 the job id, matching the order in the UPDATE text.
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemote.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, remote);
        _argIndex = 2;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // The count of changed rows is discarded, so an id with no matching row finishes
            // normally with nothing updated.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Releasing in the outermost finally returns the statement for reuse even when the
          // update or the transaction throws.
          __preparedStmtOfRemote.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object uploaded(final String id, final long bytes,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUploaded.acquire();
        int _argIndex = 1;
        // Bytes is bound as the new value of uploaded for the row whose id fills placeholder 2.
        _stmt.bindLong(_argIndex, bytes);
        _argIndex = 2;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUploaded.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object progress(final String id, final String status, final int percent,
      final Integer credits, final String checkoutUrl,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Five placeholders in query order: status, percent, credits, checkoutUrl, then the id in
        // the WHERE clause.
        final SupportSQLiteStatement _stmt = __preparedStmtOfProgress.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, status);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, percent);
        _argIndex = 3;
        // A null credits argument is bound as SQL NULL; otherwise the Integer is unboxed to a
        // long.
        if (credits == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, credits);
        }
        _argIndex = 4;
        if (checkoutUrl == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, checkoutUrl);
        }
        _argIndex = 5;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfProgress.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object control(final String id, final JobControl control,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfControl.acquire();
        int _argIndex = 1;
        // The enum is converted to its stored text before binding; an unrecognised constant throws
        // inside the helper before the statement runs.
        _stmt.bindString(_argIndex, __JobControl_enumToString(control));
        _argIndex = 2;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // Runs the conditional update guarded against DONE rows; any change to a row's control
            // takes effect only through this guard.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfControl.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object get(final String id, final Continuation<? super CloudJob> $completion) {
    // Looks up one job by id and resolves to null when no row matches.
    final String _sql = "SELECT * FROM CloudJob WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    // The cancellation signal lets a cancelled coroutine interrupt the running query instead of
    // waiting for it to finish.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag means this read is not wrapped in a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<CloudJob>() {
      @Override
      public CloudJob call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per query, and a missing column throws at
          // once instead of reading the wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
          final int _cursorIndexOfOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "owner");
          final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfControl = CursorUtil.getColumnIndexOrThrow(_cursor, "control");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteId");
          final int _cursorIndexOfUploaded = CursorUtil.getColumnIndexOrThrow(_cursor, "uploaded");
          final int _cursorIndexOfPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "percent");
          final int _cursorIndexOfFinalCredits = CursorUtil.getColumnIndexOrThrow(_cursor, "finalCredits");
          final int _cursorIndexOfCheckoutUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "checkoutUrl");
          final CloudJob _result;
          // Only the first row is read; when the cursor is empty the result stays null.
          if (_cursor.moveToFirst()) {
            final String _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpProjectId = _cursor.getString(_cursorIndexOfProjectId);
            final String _tmpOwner = _cursor.getString(_cursorIndexOfOwner);
            final String _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
            final long _tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            final long _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            // Text that does not match a JobControl name throws an IllegalArgumentException from
            // the helper, failing the whole call.
            final JobControl _tmpControl = __JobControl_stringToEnum(_cursor.getString(_cursorIndexOfControl));
            final String _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpRemoteId;
            // Nullable columns are checked with isNull first, because getString and getInt cannot
            // express an absent value for the nullable fields.
            if (_cursor.isNull(_cursorIndexOfRemoteId)) {
              _tmpRemoteId = null;
            } else {
              _tmpRemoteId = _cursor.getString(_cursorIndexOfRemoteId);
            }
            final long _tmpUploaded = _cursor.getLong(_cursorIndexOfUploaded);
            final int _tmpPercent = _cursor.getInt(_cursorIndexOfPercent);
            final Integer _tmpFinalCredits;
            if (_cursor.isNull(_cursorIndexOfFinalCredits)) {
              _tmpFinalCredits = null;
            } else {
              _tmpFinalCredits = _cursor.getInt(_cursorIndexOfFinalCredits);
            }
            final String _tmpCheckoutUrl;
            if (_cursor.isNull(_cursorIndexOfCheckoutUrl)) {
              _tmpCheckoutUrl = null;
            } else {
              _tmpCheckoutUrl = _cursor.getString(_cursorIndexOfCheckoutUrl);
            }
            _result = new CloudJob(_tmpId,_tmpProjectId,_tmpOwner,_tmpPayload,_tmpTotalBytes,_tmpCreatedAt,_tmpControl,_tmpStatus,_tmpRemoteId,_tmpUploaded,_tmpPercent,_tmpFinalCredits,_tmpCheckoutUrl);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // The query object is released after this single use, since get builds a fresh one on
          // every call.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<CloudJob>> observe(final String project, final String owner) {
    // Returns the jobs for one project and owner, newest createdAt first.
    final String _sql = "SELECT * FROM CloudJob WHERE projectId = ? AND owner = ? ORDER BY createdAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, project);
    _argIndex = 2;
    _statement.bindString(_argIndex, owner);
    // The Flow re-runs this Callable whenever Room sees a change to the CloudJob table and emits a
    // new list each time.
    return CoroutinesRoom.createFlow(__db, false, new String[]{"CloudJob"}, new Callable<List<CloudJob>>() {
      @Override
      public List<CloudJob> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
          final int _cursorIndexOfOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "owner");
          final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfControl = CursorUtil.getColumnIndexOrThrow(_cursor, "control");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteId");
          final int _cursorIndexOfUploaded = CursorUtil.getColumnIndexOrThrow(_cursor, "uploaded");
          final int _cursorIndexOfPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "percent");
          final int _cursorIndexOfFinalCredits = CursorUtil.getColumnIndexOrThrow(_cursor, "finalCredits");
          final int _cursorIndexOfCheckoutUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "checkoutUrl");
          // The list is pre-sized to the row count; an empty result yields an empty list, not
          // null.
          final List<CloudJob> _result = new ArrayList<CloudJob>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CloudJob _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpProjectId;
            _tmpProjectId = _cursor.getString(_cursorIndexOfProjectId);
            final String _tmpOwner;
            _tmpOwner = _cursor.getString(_cursorIndexOfOwner);
            final String _tmpPayload;
            _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
            final long _tmpTotalBytes;
            _tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final JobControl _tmpControl;
            _tmpControl = __JobControl_stringToEnum(_cursor.getString(_cursorIndexOfControl));
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpRemoteId;
            if (_cursor.isNull(_cursorIndexOfRemoteId)) {
              _tmpRemoteId = null;
            } else {
              _tmpRemoteId = _cursor.getString(_cursorIndexOfRemoteId);
            }
            final long _tmpUploaded;
            _tmpUploaded = _cursor.getLong(_cursorIndexOfUploaded);
            final int _tmpPercent;
            _tmpPercent = _cursor.getInt(_cursorIndexOfPercent);
            final Integer _tmpFinalCredits;
            if (_cursor.isNull(_cursorIndexOfFinalCredits)) {
              _tmpFinalCredits = null;
            } else {
              _tmpFinalCredits = _cursor.getInt(_cursorIndexOfFinalCredits);
            }
            final String _tmpCheckoutUrl;
            if (_cursor.isNull(_cursorIndexOfCheckoutUrl)) {
              _tmpCheckoutUrl = null;
            } else {
              _tmpCheckoutUrl = _cursor.getString(_cursorIndexOfCheckoutUrl);
            }
            _item = new CloudJob(_tmpId,_tmpProjectId,_tmpOwner,_tmpPayload,_tmpTotalBytes,_tmpCreatedAt,_tmpControl,_tmpStatus,_tmpRemoteId,_tmpUploaded,_tmpPercent,_tmpFinalCredits,_tmpCheckoutUrl);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here because the same bound query is run again on every
          // later emission.
          _cursor.close();
        }
      }

      // The shared query object is released when this Callable is garbage-collected rather than
      // after each run, since the Flow keeps calling it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object pending(final String owner, final Continuation<? super List<CloudJob>> $completion) {
    // Selects only rows whose control is RUN or CANCEL, so PAUSE and DONE jobs are left out; with
    // no ORDER BY the row order is whatever SQLite returns.
    final String _sql = "SELECT * FROM CloudJob WHERE owner = ? AND control IN ('RUN','CANCEL')";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, owner);
    // Same cancellation handling as get: cancelling the coroutine can abort this query mid-run.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<CloudJob>>() {
      @Override
      public List<CloudJob> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
          final int _cursorIndexOfOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "owner");
          final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfControl = CursorUtil.getColumnIndexOrThrow(_cursor, "control");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteId");
          final int _cursorIndexOfUploaded = CursorUtil.getColumnIndexOrThrow(_cursor, "uploaded");
          final int _cursorIndexOfPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "percent");
          final int _cursorIndexOfFinalCredits = CursorUtil.getColumnIndexOrThrow(_cursor, "finalCredits");
          final int _cursorIndexOfCheckoutUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "checkoutUrl");
          // Every matching row is mapped in cursor order; no matches gives an empty list.
          final List<CloudJob> _result = new ArrayList<CloudJob>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CloudJob _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpProjectId;
            _tmpProjectId = _cursor.getString(_cursorIndexOfProjectId);
            final String _tmpOwner;
            _tmpOwner = _cursor.getString(_cursorIndexOfOwner);
            final String _tmpPayload;
            _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
            final long _tmpTotalBytes;
            _tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final JobControl _tmpControl;
            _tmpControl = __JobControl_stringToEnum(_cursor.getString(_cursorIndexOfControl));
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpRemoteId;
            if (_cursor.isNull(_cursorIndexOfRemoteId)) {
              _tmpRemoteId = null;
            } else {
              _tmpRemoteId = _cursor.getString(_cursorIndexOfRemoteId);
            }
            final long _tmpUploaded;
            _tmpUploaded = _cursor.getLong(_cursorIndexOfUploaded);
            final int _tmpPercent;
            _tmpPercent = _cursor.getInt(_cursorIndexOfPercent);
            final Integer _tmpFinalCredits;
            if (_cursor.isNull(_cursorIndexOfFinalCredits)) {
              _tmpFinalCredits = null;
            } else {
              _tmpFinalCredits = _cursor.getInt(_cursorIndexOfFinalCredits);
            }
            final String _tmpCheckoutUrl;
            if (_cursor.isNull(_cursorIndexOfCheckoutUrl)) {
              _tmpCheckoutUrl = null;
            } else {
              _tmpCheckoutUrl = _cursor.getString(_cursorIndexOfCheckoutUrl);
            }
            _item = new CloudJob(_tmpId,_tmpProjectId,_tmpOwner,_tmpPayload,_tmpTotalBytes,_tmpCreatedAt,_tmpControl,_tmpStatus,_tmpRemoteId,_tmpUploaded,_tmpPercent,_tmpFinalCredits,_tmpCheckoutUrl);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Released after each call because pending acquires a new query object every time it
          // runs.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Reports that this DAO needs no type converter classes; the enum conversion is handled by the
  // private helpers below.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Maps each JobControl constant to the text stored in the control column; a constant missing
  // from this switch reaches the default branch and throws.
  private String __JobControl_enumToString(@NonNull final JobControl _value) {
    switch (_value) {
      case RUN: return "RUN";
      case PAUSE: return "PAUSE";
      case CANCEL: return "CANCEL";
      case DONE: return "DONE";
      default: throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + _value);
    }
  }

  // Matching is exact and case-sensitive, so stored text such as "run" or "Paused" throws instead
  // of mapping to a constant.
  private JobControl __JobControl_stringToEnum(@NonNull final String _value) {
    switch (_value) {
      case "RUN": return JobControl.RUN;
      case "PAUSE": return JobControl.PAUSE;
      case "CANCEL": return JobControl.CANCEL;
      case "DONE": return JobControl.DONE;
      default: throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + _value);
    }
  }
}
