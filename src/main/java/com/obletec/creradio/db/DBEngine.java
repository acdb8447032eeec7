/*
 * DBEngine sets up the app's two SQLite table helpers, program days and tracks, on the connection
 * inherited from DbEngine. It also passes schema upgrades on to them. initTables must run before
 * either getter is used, or the getters return null.
 */
package com.obletec.creradio.db;

import com.obletec.utils.exception.ARException;
import com.obletec.utils.sqlite.DbEngine;

public class DBEngine extends DbEngine
{
    private TableProgramDay _tableProgramDay;
    private TableTrack _tableTrack;


    public DBEngine()
    {
        super();
    }


    @Override
    public int getVersion()
    {
        // Both tables rebuild their schema only for a version below 1, so with this value of 1
        // each rebuild drops and recreates the table.
        return 1;
    }


    @Override
    protected void initTables() throws ARException
    {
        super.initTables();

        _tableProgramDay = new TableProgramDay();
        // Each table gets the engine's shared connection; its queries begin with assertConnection
        // and fail without it.
        _tableProgramDay.setDbConnection(_dbConnection);
        _tableTrack = new TableTrack();
        _tableTrack.setDbConnection(_dbConnection);
    }

    @Override
    protected void checkDbVersion() throws ARException
    {
        super.checkDbVersion();
    }

    @Override
    protected void updateDbStructure(int version) throws ARException
    {
        // The base upgrade runs first, then each table applies its own changes for the same
        // version number.
        super.updateDbStructure(version);

        getTableProgramDay().updateDbStructure(version);
        getTableTrack().updateDbStructure(version);
    }

    public TableProgramDay getTableProgramDay()
    {
        return _tableProgramDay;
    }
    public TableTrack getTableTrack()
    {
        return _tableTrack;
    }
}
