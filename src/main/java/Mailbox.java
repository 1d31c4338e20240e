public class Mailbox {
}
