package kd.bos.dataentity.metadata;

/** Stand-in for the host platform's entity property: a field known by its key. */
public interface IDataEntityProperty {
    String getName();
}
