package com.calranor.dragonfireandroidplugin.utils;

import java.security.Permission;

/** Stops System.exit while it is set, so that a test sees the exit instead of the run ending. */
@SuppressWarnings("removal")
final class ExitTrap extends SecurityManager implements AutoCloseable
{
    static final class Exit extends SecurityException
    {
        final int status;

        Exit(int status)
        {
            this.status = status;
        }
    }

    ExitTrap()
    {
        System.setSecurityManager(this);
    }

    @Override
    public void checkExit(int status)
    {
        throw new Exit(status);
    }

    @Override
    public void checkPermission(Permission permission)
    {
    }

    @Override
    public void close()
    {
        System.setSecurityManager(null);
    }
}
