package app.push2;

import androidx.lifecycle.LiveData;

import java.util.Date;
import java.util.List;

/**
 * Data access object of pushes
 */
public interface PushDao {

  /**
   * Inserts, or replaces a row with a conflicting key, and returns the row id.
   */
  long insert(PushMessage pushMessage);

  /**
   * Get all pushes sorted desc by id
   *
   * @return a {@link LiveData} of the pushes
   */
  LiveData observeAll();

  /**
   * Get all pushes sorted desc by id
   *
   * @return a {@link List} of the pushes
   */
  List getAll();

  /**
   * Deletes pushes received strictly before deadline.
   */
  void deleteReceivedBefore(Date deadline);

  /**
   * Deletes all pushes.
   */
  void deleteAll();
}
