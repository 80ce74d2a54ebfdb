/*
 * Lays out a project as a mixer panel. The centre is a scrollable horizontal row of track
 * components followed by glue. The east side holds a scroll pane with the add-track button, the
 * reversed master device chain and a "Master" label. The south side holds the performance
 * controls. Track components are created into a map as tracks appear, and updateTrackBox re-adds
 * them in the project's track order whenever tracks are added, removed or moved.
 */
package org.branero.ui.gui.mixer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.branero.model.AudioDevice;
import org.branero.model.AudioDeviceChain;
import org.branero.model.AudioDeviceChainAdapter;
import org.branero.model.AudioProject;
import org.branero.model.AudioProjectAdapter;
import org.branero.model.AudioTrack;
import org.branero.ui.gui.CommonComponentFactory;
import org.branero.ui.gui.Dialog;
import org.branero.ui.gui.ImageButtonComponent;

/**
 * Displays an {@link AudioProject}.
 * Lists {@link AudioTrack}s and provides buttons for adding and removing of {@link AudioTrackComponent}s.
 */
public class AudioProjectComponent extends JPanel
{
    private static final long serialVersionUID = 1L;
    private final AudioProject audioProject;
    private JComponent trackContainer;
    private Component glue;
    private PerformanceControlComponent performanceControlComponent;
    private Map<AudioTrack, AudioTrackComponent> audioTrackComponentMap;

    /**
     * Rejects a null project before anything reads its name or tracks.
     */
    public AudioProjectComponent(AudioProject audioProject) {
        if (audioProject == null)
            throw new IllegalArgumentException("Project must not be null.");
        this.audioProject = audioProject;
        setName(audioProject.getName());
        init();
    }

    private void init() {
        setOpaque(false);
        setLayout(new BorderLayout());

        performanceControlComponent = new PerformanceControlComponent(audioProject);
        trackContainer = Box.createHorizontalBox();
        // Any removal from the track row, including the ones updateTrackBox performs, triggers
        // relayout and repaint.
        trackContainer.addContainerListener(new ContainerAdapter()
        {
            @Override
            public void componentRemoved(ContainerEvent e) {
                trackContainer.revalidate();
                trackContainer.repaint();
            }
        });
        // The glue must remain the last child so the tracks pack to the left. updateTrackBox
        // removes it and appends it again each time.
        glue = Box.createHorizontalGlue();
        trackContainer.setOpaque(false);
        trackContainer.add(glue);

        JScrollPane scrollPane = CommonComponentFactory.createScrollPane(trackContainer);
        add(scrollPane, BorderLayout.CENTER);
        // addAudioTrackComponent only fills the map. The components appear in the row once
        // updateTrackBox runs.
        Collection<AudioTrack> tracks = audioProject.getAudioTracks();
        for (AudioTrack audioTrack : tracks)
            addAudioTrackComponent(audioTrack);

        updateTrackBox();
        createMasterBox();
        add(performanceControlComponent, BorderLayout.SOUTH);

        audioProject.addAudioProjectChangeListener(new AudioProjectAdapter()
        {
            @Override
            public void audioTrackAdded(AudioTrack track) {
                addAudioTrackComponent(track);
                updateTrackBox();
            }

            @Override
            public void audioTrackRemoved(AudioTrack track) {
                // The component is taken out of both the map and the row before the remaining
                // tracks are re-added.
                AudioTrackComponent removedComponent = getAudioTrackComponentMap().remove(track);
                trackContainer.remove(removedComponent);
                updateTrackBox();

            }

            @Override
            public void audioTrackMoved(AudioTrack track) {
                // A move creates no components; the row is simply re-added in the new order.
                updateTrackBox();
            }
        });

        // Adding or removing a master device changes the east box's preferred size, so the panel
        // lays itself out again.
        audioProject.getMasterAudioDeviceChain().addAudioDeviceChainListener(new AudioDeviceChainAdapter() {
            @Override
            public void audioDeviceRemoved(AudioDevice audioDevice, AudioDeviceChain audioDeviceChain) {
                revalidate();
            }

            @Override
            public void audioDeviceAdded(AudioDevice audioDevice, AudioDeviceChain audioDeviceChain) {
                revalidate();
            }
        });
    }

    private void createMasterBox() {
    	Box masterBox = Box.createVerticalBox();
    	masterBox.setOpaque(false);
    	JScrollPane scrollPane = CommonComponentFactory.createScrollPane(masterBox);
        // Vertical scrolling is always shown and horizontal scrolling never is, so the master
        // column keeps a fixed layout.
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        add(scrollPane, BorderLayout.EAST);
        Box masterToolbarBox = Box.createHorizontalBox();
        masterToolbarBox.add(createAddTrackButton());
        masterToolbarBox.add(Box.createHorizontalGlue());
        masterBox.add(masterToolbarBox);
        // The master chain is shown in reversed order.
        masterBox.add(new AudioDeviceChainComponent(audioProject, audioProject.getMasterAudioDeviceChain(), true));
		JLabel label = new JLabel("Master");
    	label.setAlignmentX(Component.CENTER_ALIGNMENT);
        masterBox.add(label);
	}

    private Component createAddTrackButton() {
        ImageButtonComponent addTrackButton = new ImageButtonComponent("org/branero/ui/gui/mixer/plus-item.png");
        addTrackButton.setToolTipText("Adds a new track to the project (key n).");
        addTrackButton.setReleasedBorder(BorderFactory.createEmptyBorder());
        addTrackButton.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent event) {
                addNewTrack(audioProject, AudioProjectComponent.this);
            }
        });
		return addTrackButton;
	}

    /**
     * This is package-visible and static, so other callers can add tracks too. The caller is
     * passed only as the dialog owner. If the template fails to load, the error is reported and a
     * null template is passed, so adding the track is still attempted.
     */
    static void addNewTrack(AudioProject audioProject, Object caller) {
    	AudioProject templateAudioProject;
		try {
			templateAudioProject = audioProject.getTemplateProject();
		} catch (Exception ex) {
            ex.printStackTrace();
            Dialog.message(caller, "Error while loading audio project template", ex);
            templateAudioProject = null;
		}
    	try {
			audioProject.addNewAudioTrack(templateAudioProject);
		} catch (Exception ex) {
			ex.printStackTrace();
			Dialog.message(caller, "Error while adding a track", ex);
		}
	}

	/**
	 * The order comes from audioProject.getAudioTracks(), not from the map. Every track in the
	 * project is expected to have a component in the map.
	 */
	private void updateTrackBox() {
        trackContainer.remove(glue);
        Map<AudioTrack, AudioTrackComponent> audioTrackComponentMap = getAudioTrackComponentMap();
        for (AudioTrackComponent comp : audioTrackComponentMap.values())
            trackContainer.remove(comp);
        for (AudioTrack track : audioProject.getAudioTracks()) {
            AudioTrackComponent comp = getAudioTrackComponentMap().get(track);
            trackContainer.add(comp);
        }
        trackContainer.add(glue);
        trackContainer.revalidate();
        trackContainer.repaint();
    }

    private void addAudioTrackComponent(AudioTrack audioTrack) {
        AudioTrackComponent comp = new AudioTrackComponent(audioProject, audioTrack);
        getAudioTrackComponentMap().put(audioTrack, comp);
    }

    /**
     * The map is created lazily. Its unordered HashMap iteration does not matter because layout
     * order comes from the project.
     */
    private Map<AudioTrack, AudioTrackComponent> getAudioTrackComponentMap() {
        if (audioTrackComponentMap == null)
            audioTrackComponentMap = new HashMap<AudioTrack, AudioTrackComponent>();
        return audioTrackComponentMap;
    }
}
