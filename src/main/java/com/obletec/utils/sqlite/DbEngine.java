/*
 * Owns one DbConnection and a thread pool for background database jobs. open runs openOrCreate,
 * then initTables, then checkDbVersion, and closes the connection when either setup step throws.
 * The version check reads DB_VERSION from the settings table, lets updateDbStructure migrate, and
 * stores getVersion; subclasses override these hooks to add tables and versions. runAsync gives
 * each job the Handler created on the constructing thread, so the job can post work back to that
 * thread.
 */
package com.obletec.utils.sqlite;

import android.os.Handler;

import com.obletec.utils.exception.ARException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DbEngine
{
    private static final int CORE_POOL_SIZE = 8;

    private static final int MAXIMUM_POOL_SIZE = 8;

    private static final int KEEPALIVE_TIME = 10;

    protected final DbConnection _dbConnection = new DbConnection();
    private BlockingQueue<Runnable> _queue = null;
    private ThreadPoolExecutor _threadPool = null;
    private TableSetting _tableSetting = null;
    private Handler _mainLoopHandler = null;

    public DbConnection getConnection()
    {
        return _dbConnection;
    }

    public DbEngine()
    {
        // new Handler() binds to the constructing thread's Looper, so the engine must be built on
        // a thread that has one, such as the main thread.
        _mainLoopHandler = new Handler();
        _queue = new LinkedBlockingQueue<Runnable>();
        // With core and maximum both 8 and an unbounded queue, at most 8 jobs run at once and the
        // rest wait. Idle core threads end after the keep-alive, so a dropped engine leaves none.
        _threadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEPALIVE_TIME,
                TimeUnit.MINUTES, _queue);
        _threadPool.allowCoreThreadTimeOut(true);
    }

    /**
     * Stored as DB_VERSION after each open; a subclass returns a higher value to let
     * updateDbStructure migrate.
     */
    public int getVersion()
    {
        return 1;
    }

    //------------------------------------------------------------------------------------------------------------------
    // METHODS : DATABASE
    //------------------------------------------------------------------------------------------------------------------

    protected void checkConnection() throws ARException
    {
        if (!isOpen())
        {
            throw new ARException(ARException.AR_ERR_DB_BAD_CONNECTION);
        }
    }

    public boolean isOpen()
    {
        return (_dbConnection != null && _dbConnection.isOpen());
    }

    public void open(String dirName, String fileName) throws ARException
    {
        // Checked here as well as in DbConnection, so a second open fails before any setup runs
        // again.
        if (isOpen())
        {
            throw new ARException(ARException.AR_ERR_DB_IS_ALREADY_OPEN);
        }

        _dbConnection.openOrCreate(dirName, fileName);
        try
        {
            initTables();
            checkDbVersion();
        }
        catch (ARException e)
        {
            _dbConnection.close();
            throw e;
        }
    }

    public void close() throws ARException
    {
        _dbConnection.close();
    }

    //------------------------------------------------------------------------------------------------------------------
    // METHODS : VERSION
    //------------------------------------------------------------------------------------------------------------------

    protected void initTables() throws ARException
    {
        // A subclass that overrides this should call super, or getTableSetting returns null in
        // checkDbVersion.
        _tableSetting = new TableSetting();
        _tableSetting.setDbConnection(_dbConnection);

    }

    protected void checkDbVersion() throws ARException
    {
        checkConnection();

        // Stays 0 when the lookup throws or the stored value is not an integer, since getValInt
        // returns its default then.
        int dbVersion = 0;
        int currentVersion = getVersion();

        try
        {
            Setting entity = new Setting();
            entity.setName("DB_VERSION");

            getTableSetting().getByName(entity);
            dbVersion = entity.getValInt(0);
        }
        catch (ARException e)
        {
            // ignore
        }

        // Runs on every open, even when the stored version equals the current one. Example: a new
        // file reads 0, migrates from 0, then stores 1.
        updateDbStructure(dbVersion);
        Setting entity = new Setting();
        entity.setName("DB_VERSION");
        entity.setValInt(currentVersion);
        getTableSetting().insertOrUpdate(entity);
    }

    protected void updateDbStructure(int dbVersion) throws ARException
    {
        getTableSetting().updateDbStructure(dbVersion);
    }

    public TableSetting getTableSetting()
    {
        return _tableSetting;
    }

    /**
     * The handler is set on each job just before it is queued, so startOnMainThread inside run can
     * post to it.
     */
    public void runAsync(DbEngineRunnable runnable) throws ARException
    {
        if (_threadPool == null || runnable == null)
        {
            throw new ARException(ARException.AR_ERR_DB_FAILEDRUNASYNC);
        }

        runnable.setMainThreadHandler(_mainLoopHandler);
        _threadPool.execute(runnable);
    }
}
