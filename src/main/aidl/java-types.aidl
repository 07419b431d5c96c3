// Types written in Java (first commit) that the .aidl files use, declared as the SDK's framework.aidl does.
interface com.lorvofen.wemeet.im.ui.im.MessageServiceCallback;
