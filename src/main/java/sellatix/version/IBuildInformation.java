package sellatix.version;

import java.util.Date;

/**
 * The build information of a versioned piece of software.
 */
public interface IBuildInformation {
    public String getSourceType();

    public long getTimeStamp();

    public Date getDate();

    public String getBranchPath();

    public Ngrp getNgrp();
}
