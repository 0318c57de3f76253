// Stand-in for the host platform: designer metadata of a form or an entity.
package kd.bos.metadata;

public abstract class AbstractMetadata {
}
