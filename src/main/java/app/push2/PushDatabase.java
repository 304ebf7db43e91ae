package app.push2;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The Room database of the push log (table pushes, see PushMessage). Room.databaseBuilder finds
 * its implementation PushDatabase_Impl by name.
 */
public abstract class PushDatabase extends RoomDatabase {
    private static volatile PushDatabase instance;

    public abstract PushDao pushDao();

    public static PushDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (PushDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), PushDatabase.class, "push_database").build();
                }
            }
        }
        return instance;
    }
}
