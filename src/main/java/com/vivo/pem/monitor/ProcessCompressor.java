/*
 * Moves an app's processes between background and foreground memory handling. It does this by
 * writing their pids to the vmr bg_task or fg_task file in a shell command run through
 * PemCore.dmServiceProxy. All writes happen on one handler thread that start creates.
 * updateCompression queues what=1 (bg_task) for State.PSTATE and what=2 (fg_task) for
 * State.CSTATE, and noteConfigUpdate queues what=3 for a list of apps. Each AppState's locked
 * field records the direction last queued, 0 for bg and 1 for fg, so the same state is not sent
 * twice in a row.
 */
package com.vivo.pem.monitor;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State;

import java.util.ArrayList;

import vivo.util.VLog;

public final class ProcessCompressor {
    /**
     * getInstance creates this on its first call, without locking.
     */
    public static ProcessCompressor instance = null;
    private final String bgCmdSuffix = " > /sys/kernel/mm/vmr/bg_task";
    private CompressHandler handler = null;
    private Object lock = new Object();
    private final String fgCmdSuffix = " > /sys/kernel/mm/vmr/fg_task";
    private boolean started = false;

    final class CompressHandler extends Handler {
        public CompressHandler(Looper looper) {
            super(looper, null, true);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
	            case 1:
	                // compress the processes of the given app
	                if (msg.obj != null) {
	                    State.AppState info = (State.AppState) msg.obj;
	                    // The pids are copied from the app's pidMap when the message is handled,
	                    // not when it was queued.
	                    ArrayList<Integer> pids = new ArrayList<>();
	                    pids.addAll(info.pidMap.keySet());
	                    ProcessCompressor.this.runVmrCommands(pids, true);
	                }
	                break;
	            case 2:
	                // decompress the processes of the given app
	                if (msg.obj != null) {
	                    State.AppState fg = (State.AppState) msg.obj;
	                    ArrayList<Integer> fgPids = new ArrayList<>();
	                    fgPids.addAll(fg.pidMap.keySet());
	                    ProcessCompressor.this.runVmrCommands(fgPids, false);
	                }
	                break;
	            case 3:
	                if (msg.obj != null) {
	                    ArrayList<State.AppState> list = (ArrayList<State.AppState>) msg.obj;
	                    for (int i = 0; i < list.size(); i++) {
	                        // arg2 is 0 when noteConfigUpdate was called with clear true, so clear
	                        // sends the pids to bg_task and false sends them to fg_task.
	                        ProcessCompressor.this.applyProcess(list.get(i), msg.arg2 == 0);
	                    }
	                }
	                break;
	            default:
	                return;
            }
        }
    }

    public static ProcessCompressor getInstance() {
        if (instance == null) {
            instance = new ProcessCompressor();
        }
        return instance;
    }

    public void start() {
        // Calling start again reuses the existing thread and handler.
        if (this.handler == null) {
            HandlerThread handlerThread = new HandlerThread("process_compression");
            handlerThread.start();
            this.handler = new CompressHandler(handlerThread.getLooper());
        }
        this.started = true;
        VLog.d("ProcessCompression", "ProcessCompression start");
    }

    public void updateCompression() {
        if (this.started && this.handler != null && State.CSTATE != null && State.PSTATE != null) {
            // Queued only when element 4 of stateFlags is at most zero and the state is not
            // already marked with locked 0.
            if (State.PSTATE.proCompress && State.PSTATE.stateFlags[4] <= 0 && State.PSTATE.locked != 0) {
                this.handler.sendMessage(this.handler.obtainMessage(1, 0, 0, State.PSTATE));
                // locked is set on the caller's thread right after queuing, before the handler
                // runs, so the next tick sees it even while the command is still pending.
                State.PSTATE.locked = 0;
                if (PemCore.isAndroid9) {
                    VLog.v("ProcessCompression", "will compress the process belongs to: " + State.PSTATE.packageName);
                }
            }
            // Example: a CSTATE with locked 0 gets what=2 and locked 1, and the next tick finds
            // locked 1 and queues nothing.
            if (State.CSTATE.proCompress && State.CSTATE.locked != 1) {
                this.handler.sendMessage(this.handler.obtainMessage(2, 0, 0, State.CSTATE));
                State.CSTATE.locked = 1;
                if (PemCore.isAndroid9) {
                    VLog.v("ProcessCompression", "will decompress the process belongs to: " + State.CSTATE.packageName);
                }
            }
        }
    }

    private void runVmrCommands(ArrayList<Integer> pids, boolean background) {
        if (pids != null) {
            try {
                String cmd = null;
                // Example for pids 101 and 102 in background: "echo 101 >
                // /sys/kernel/mm/vmr/bg_task", then PemUtils2.commandSuffix, then "echo 102 >
                // /sys/kernel/mm/vmr/bg_task", all prefixed by commandArgs[2].
                String suffix = background ? bgCmdSuffix : fgCmdSuffix;
                StringBuilder sb = new StringBuilder();
                int size = pids.size();
                // The prefix is picked by pid count. A list with as many pids as commandArgs has
                // entries, or more, leaves cmd null, so nothing runs. An empty list uses
                // commandArgs[0] with no echo.
                if (size < PemUtils2.commandArgs.length) {
                    for (int i = 0; i < pids.size(); i++) {
                        sb.append("echo ").append(pids.get(i).intValue()).append(suffix);
                        if (i != pids.size() - 1) {
                            sb.append(PemUtils2.commandSuffix);
                        }
                    }
                    cmd = PemUtils2.commandArgs[size] + sb;
                } else {
                    VLog.d("ProcessCompression", "too many pids, and we are not ready to echo vmr");
                }
                if (!(PemCore.dmServiceProxy == null || cmd == null)) {
                    int result = PemCore.dmServiceProxy.runShell(cmd);
                    if (PemCore.isAndroid9) {
                        VLog.d("ProcessCompression", "run vmrCmds [" + cmd + "],result = " + result);
                    }
                }
            } catch (Exception e) {
                // Any failure, including one from the proxy, is only logged, and the message is
                // not queued again.
                VLog.e("ProcessCompression", "failed to run vmr cmds: " + e);
            }
        }
    }

    public void applyProcess(State.AppState info, boolean on) {
        if (info != null) {
            ArrayList<Integer> pids = new ArrayList<>();
            pids.addAll(info.pidMap.keySet());
            runVmrCommands(pids, on);
        }
    }

    /**
     * The argument is not used; each tick just checks the two states again.
     */
    public void onTick(int minsBeforeScreenOff) {
        updateCompression();
    }

    public void noteConfigUpdate(ArrayList<State.AppState> configs, boolean clear) {
        if (this.handler != null) {
            // The message is dropped when start has not yet created the handler, though the log
            // line below still runs.
            this.handler.sendMessage(this.handler.obtainMessage(3, 0, clear ? 0 : 1, configs));
        }
        if (PemCore.isAndroid9) {
            VLog.v("ProcessCompression", "noteUpdateConfig we need to decompress some process that were removed from config list");
        }
    }
}
