package kd.bos.form.plugin;

/** Stand-in for the host platform's form plug-in type. */
public interface IFormPlugin {
}
