package camera

import android.content.Context
import java.util.concurrent.Executor

/** A camera to initialize in [context], with the executor its work runs on. */
class ProviderRequest(val executor: Executor, val context: Context)
