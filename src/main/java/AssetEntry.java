/**
 * An asset taken from an archive: the job that loads that archive.
 */
public class AssetEntry {
    public Job job;
}
