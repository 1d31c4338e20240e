public class ListNode2 {
}
