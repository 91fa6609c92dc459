package kd.bos.ext.scmc.threadpool;

/** Stand-in for the host's task types (only the one the project uses). */
public enum SCMCTaskType {
    SCMC_TRACKLOG
}
