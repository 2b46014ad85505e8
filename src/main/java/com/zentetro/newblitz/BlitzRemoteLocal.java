package com.zentetro.newblitz;

/** The remote service, but not restarted by the system after its process dies. */
public class BlitzRemoteLocal extends BlitzRemote{
    /**
     * Not sticky: once its process dies, the service stays stopped until it is started again.
     */
    @Override
    protected int afterItsProcessDies(){
        return START_NOT_STICKY;
    }
}
