/*
 * Describes one directory offered over HTTP: its local path, the URI it is served under, whether
 * it is active, and optional Basic authentication credentials.
 */
package se.dradedex.net;

public class Share implements Comparable
{
    public String uri ;
    public String localPath ;
    public boolean active ;
    public boolean passwordProtect ;
    public String userName ;
    public String password ;
    
    public Share(String _localPath, String _uri, boolean _active)
    {
        localPath= _localPath ;
        uri= _uri ;
        active= _active ;
    }

    @Override
    public String toString()
    {
        return uri ;
    }

    /**
     * Equality, hashing and ordering all use the URI alone, so a sorted set keeps at most one
     * share per URI.
     */
    @Override
    public boolean equals(Object other)
    {
        Share share= (Share)other ;
        return uri.equals(share.uri) ;
    }

    @Override
    public int hashCode()
    {
        return uri.hashCode() ;
    }

    @Override
    public int compareTo(Object other)
    {
        return uri.compareTo(((Share)other).uri) ;
    }
}
