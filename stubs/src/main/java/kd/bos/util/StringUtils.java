package kd.bos.util;

/** Stand-in for the host platform's string utilities (util package). */
public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
