/*
 * Receives sync-server and binary-socket events and reports them to the user. Connection and
 * server events each become an asynchronous message. Binary dataset progress, incoming or
 * outgoing, is shown only when the matching SyncManager display flag is on; each progress event
 * goes to update(). update() keeps one entry row per dataset identifier in a non-modal dialog that
 * is built lazily. Rows are created on the first update for an identifier and removed by
 * complete(), which closes the dialog once no rows are left. The Hide button suppresses new
 * progress display until the last row is removed.
 */
package org.branero.ui.gui.mixer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.branero.model.AudioProject;
import org.branero.model.BinaryDataset;
import org.branero.ui.gui.CommonComponentFactory;
import org.branero.ui.gui.Dialog;
import org.branero.ui.sync.BinarySyncSocket;
import org.branero.ui.sync.BinarySyncSocketListener;
import org.branero.ui.sync.CommandSyncSocket;
import org.branero.ui.sync.SyncManager;
import org.branero.ui.sync.SynchronizationListener;

public class SynchronizationMessageDialog implements SynchronizationListener, BinarySyncSocketListener
{
    /**
     * Maps a dataset identifier to its row. It is created lazily by update; rows are added there
     * and removed in complete.
     */
    private Map<String, BinaryDatasetEntryComponent> binaryDatasetIdentifierToEntryComponentMap;

    /**
     * Parent passed to every Dialog this class opens.
     */
    private final Object caller;
    private Dialog dialog;

    private JComponent mainComponent;
    private JComponent entriesContainer;
    /**
     * One glue instance, always kept as the last child of the entries container.
     */
    private Component glue;
    /**
     * Set by the Hide button. While true, update returns at once, so no rows are added and the
     * dialog does not reopen. It is cleared only when complete removes the last row.
     */
    private boolean userHide;

    public SynchronizationMessageDialog(Object caller)
    {
        this.caller = caller;
    }

    private void init()
    {
        this.entriesContainer = Box.createVerticalBox();
        entriesContainer.setOpaque(false);

        this.glue = Box.createVerticalGlue();

        this.mainComponent = CommonComponentFactory.createScrollPane(entriesContainer);
        // The scroll pane gets a fixed 450 x 80 minimum and preferred size.
        Dimension dim = new Dimension(450, 80);
        mainComponent.setMinimumSize(dim);
        mainComponent.setPreferredSize(dim);

        final JButton hideButton = new JButton("Hide");

        hideButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                userHide = true;

                hideDialog();
            }
        });

        dialog = new Dialog(caller, "Binary Data Synchronization", hideButton)
        {
            protected JComponent createContentComponent()
            {
                return mainComponent;
            }

        };

        dialog.setCloseManually(true);
        dialog.setHideShowMessageAgainCheckbox(true);
        // Non-modal, so opening it does not block the caller while transfers keep updating.
        dialog.getDialog().setModal(false);
    }

    private void showDialog()
    {
        if (dialog == null)
        {
            init();
        }

        // A visible dialog is left as it is; update calls this on every progress event.
        if (dialog.getDialog().isVisible())
        {
            return;
        }

        // Opening is queued on the Swing event thread instead of being done directly in the
        // calling thread.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                dialog.open();
            }
        });
    }

    private void hideDialog()
    {
        if (dialog != null)
        {
            dialog.close();
        }
    }

    public void syncSocketConnected(final CommandSyncSocket commandSyncSocket)
    {
        // Progress events for this connection's binary socket reach this dialog from now on; the
        // registration is removed on disconnect.
        commandSyncSocket.getBinarySyncSocket().addBinarySyncSocketListener(this);

        Dialog.asyncMessage(caller, "Synchronization Connection Accepted", "A sync connection with address "
                + commandSyncSocket.getSocket().getInetAddress() + " has been connected to port "
                + commandSyncSocket.getSocket().getLocalPort() + ".");
    }

    public void syncSocketDisconnected(CommandSyncSocket commandSyncSocket)
    {
        BinarySyncSocket binarySyncSocket = commandSyncSocket.getBinarySyncSocket();

        // The connection may have no binary socket at this point, so removal is skipped then.
        if (binarySyncSocket != null)
        {
            binarySyncSocket.removeBinarySyncSocketListener(this);
        }

        Dialog.asyncMessage(caller, "Synchronization Client Disconnected", "A client with address "
                + commandSyncSocket.getSocket().getInetAddress() + " has been disconnected.");
    }

    public void syncExceptionOccured(Exception ex)
    {
        Dialog.asyncMessage(caller, "Error while running sync server", ex);
    }

    public void syncServerStopped()
    {
        Dialog.asyncMessage(caller, "Sync Server stopped", "The sync server has been stopped.");
    }

    public void syncServerStarted(int port)
    {
        Dialog.asyncMessage(caller, "Sync Server started",
                "The sync server has started and is listening for new connections on port " + port
                        + ".");
    }

    /**
     * Rows are created by the first update or queue event, so the start of reception needs no
     * handling.
     */
    public void binaryDatasetReceptionInitiated(BinarySyncSocket incomingSocket, AudioProject audioProject,
            String binaryDatasetIdentifier, long totalBytes)
    {
    }

    public void binaryDatasetReceptionUpdate(BinarySyncSocket incomingSocket, AudioProject audioProject,
            String binaryDatasetIdentifier, final long receivedBytes, final long totalBytes, final long remainTimeInMillis)
    {
        if (SyncManager.getInstance().displayIncoming())
        {
            update(binaryDatasetIdentifier, receivedBytes, totalBytes, remainTimeInMillis);
        }
    }

    public void binaryDatasetReceptionCompleted(BinarySyncSocket incomingSocket, AudioProject audioProject,
            String binaryDatasetIdentifier)
    {
        if (SyncManager.getInstance().displayIncoming())
        {
            complete(binaryDatasetIdentifier);
        }
    }

    public void binaryDatasetRemotelyAddedToQueue(BinarySyncSocket incomingSocket, AudioProject audioProject,
            String binaryDatasetIdentifier, long binaryDatasetLength)
    {
        if (SyncManager.getInstance().displayIncoming())
        {
            // A queued dataset has no transfer yet: 0 bytes so far and -1 as its remaining time.
            update(binaryDatasetIdentifier, 0, binaryDatasetLength, -1);
        }
    }

    public void binaryDatasetAddedToQueue(BinarySyncSocket binarySyncSocket, BinaryDataset binaryDataset)
    {
        if (SyncManager.getInstance().displayOutgoing())
        {
            try
            {
                // Reading the dataset length can fail with an IOException, which is reported to
                // the user instead of creating a row.
                update(binaryDataset.getBinaryDatasetIdentifier(), 0, binaryDataset.getBinaryDatasetLength(), -1);
            }
            catch (IOException e)
            {
                Dialog.asyncMessage(caller, "Binary Data Sync Error", e);
            }
        }
    }

    public void binaryDatasetTransmissionInitiated(BinarySyncSocket binarySyncSocket, BinaryDataset binaryDataset)
    {
    }

    public void binaryDatasetTransmissionUpdate(BinarySyncSocket binarySyncSocket, BinaryDataset binaryDataset,
            long transmittedBytes, long totalBytes, long remainTimeInMillis)
    {
        if (SyncManager.getInstance().displayOutgoing())
        {
            update(binaryDataset.getBinaryDatasetIdentifier(), transmittedBytes, totalBytes, remainTimeInMillis);
        }
    }

    public void binaryDatasetTransmissionCompleted(BinarySyncSocket binarySyncSocket, BinaryDataset binaryDataset)
    {
        if (SyncManager.getInstance().displayOutgoing())
        {
            complete(binaryDataset.getBinaryDatasetIdentifier());
        }
    }

    /**
     * The total length is used only when a row is created; later calls for the same identifier
     * pass just the current length and remaining time to the row.
     */
    private void update(String binaryDatasetIdentifier, long currentLength, long totalLength, long remainTimeInMillis)
    {
        if (userHide)
        {
            return;
        }

        if (binaryDatasetIdentifierToEntryComponentMap == null)
        {
            binaryDatasetIdentifierToEntryComponentMap = new HashMap<String, BinaryDatasetEntryComponent>();
        }

        BinaryDatasetEntryComponent binaryDatasetEntryComponent = binaryDatasetIdentifierToEntryComponentMap
                .get(binaryDatasetIdentifier);

        if (binaryDatasetEntryComponent == null)
        {
            // The dialog and its container must exist before the first row can be added.
            if (dialog == null)
            {
                init();
            }

            binaryDatasetEntryComponent = new BinaryDatasetEntryComponent(binaryDatasetIdentifier,
                    totalLength);

            binaryDatasetIdentifierToEntryComponentMap.put(binaryDatasetIdentifier,
                    binaryDatasetEntryComponent);

            // keep the glue as the last element so entries stay at the top
            entriesContainer.remove(glue);
            entriesContainer.add(binaryDatasetEntryComponent);
            entriesContainer.add(glue);

            // Lays out the container again so the new row appears.
            mainComponent.validate();
        }

        binaryDatasetEntryComponent.update(currentLength, remainTimeInMillis);

        // Called on every update; it has no effect while the dialog is already visible.
        showDialog();
    }

    /**
     * Only rows still in the map are removed, so completion events for datasets never shown are
     * ignored.
     */
    private void complete(String binaryDatasetIdentifier)
    {
        // No update may have created the map yet; then there is no entry to remove either.
        BinaryDatasetEntryComponent entry = binaryDatasetIdentifierToEntryComponentMap == null ? null
                : binaryDatasetIdentifierToEntryComponentMap.remove(binaryDatasetIdentifier);

        if (entry != null)
        {
            entriesContainer.remove(entry);

            mainComponent.validate();

            // Once the last row is gone, the Hide choice is cleared and the dialog is closed, so
            // the next transfer opens it again.
            if (binaryDatasetIdentifierToEntryComponentMap.isEmpty())
            {
                userHide = false;

                hideDialog();
            }
        }
    }

}
