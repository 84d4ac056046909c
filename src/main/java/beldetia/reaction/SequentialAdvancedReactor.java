/*
 * Runs reactions in which the reactant alternatives are paired by position, so that every reactant
 * list advances in step rather than being combined in every possible way. launch wraps each input
 * iterator as a ReactantAlternatives and sizes the run by the longest input. It then passes the
 * set iterator and react to AsyncCompositeTask.forkSubtasks, which applies react to each reactant
 * set on subtasks. react wraps each set with the calling thread's config and returns the wrapped
 * result.
 */
package beldetia.reaction;

import beldetia.reaction.util.AsyncCompositeTask;
import beldetia.reaction.util.SizedIterator;
import beldetia.struc.Molecule;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

class SequentialAdvancedReactor extends AbstractConcurrentAdvancedReactor {

    SequentialAdvancedReactor(List<? extends SizedIterator<Molecule>> reactants, ReactorConfig config, ProgressMonitor progressMonitor) throws ReactionException {
        super(reactants, config, progressMonitor);
    }

    @Override
    AsyncCompositeTask.AsyncIterator<AdvancedReactorResult> launch(List<SizedIterator<Molecule>> reactantIterators) {
        List<ReactantAlternatives<Molecule>> reactants = reactantIterators.stream()
                .map(ReactantAlternatives::new)
                .collect(Collectors.toList());
        // The run length is the largest alternative count, so sizes 3 and 5 give 5; with no
        // reactant lists, orElse yields 0.
        int inputCount = reactants.stream().mapToInt(Collection::size).max().orElse(0);
        return AsyncCompositeTask.forkSubtasks(new SequentialReactantSetIterator(reactants, inputCount),
                getThreadLocalConfig().getOptions().getResultQueueSizeMultiplier(), createReactProgressListener(), this::react);
    }

    private AdvancedReactorResult react(List<Molecule> reactantList) throws ReactionException {
        // The config is read per call on the thread running the subtask, not captured once in
        // launch.
        ReactorConfig config = getThreadLocalConfig();
        List<Reactant> reactants = Reactant.OnDemandReactant.wrapAll(reactantList, config);
        return ReactorTask.reactAllAndWrap(reactants, config);
    }

    private static final class SequentialReactantSetIterator extends AbstractReactantSetIterator<Molecule> {

        SequentialReactantSetIterator(List<ReactantAlternatives<Molecule>> reactants, long inputCount) {
            super(reactants, inputCount);
        }

        @Override
        boolean tryAdvanceReactants() {
            boolean anyUpdated = false;
            int count = reactantCount();
            for (int i = 0; i < count; i++) {
                // The non-short-circuit |= makes every position advance even after an earlier one
                // has updated, so the set moves forward while any position still changes.
                anyUpdated |= useNextAlternative(i, false);
            }
            return anyUpdated;
        }

    }

}
