public class AssetEntry {
}
