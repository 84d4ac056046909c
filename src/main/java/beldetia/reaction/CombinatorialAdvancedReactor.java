/*
 * Builds the combinatorial reactor. Its launch first preprocesses the reactant positions one after
 * another, each fanned out through forkSubtasks into a ReactantAlternatives of thread-safe
 * reactants while PREPROCESS progress is reported. It then multiplies the slot sizes into the
 * input count and forks react tasks over an iterator that walks every combination with the last
 * slot changing fastest. Each react task turns its thread-safe reactants into Reactant objects and
 * reacts them with the calling thread's config.
 */
package beldetia.reaction;

import beldetia.reaction.util.AsyncCompositeTask;
import beldetia.reaction.util.SizeEstimate;
import beldetia.reaction.util.SizedIterator;
import beldetia.struc.Molecule;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.stream.Collectors;

class CombinatorialAdvancedReactor extends AbstractConcurrentAdvancedReactor {

    CombinatorialAdvancedReactor(List<? extends SizedIterator<Molecule>> reactants,
                                 ReactorConfig config, ProgressMonitor progressMonitor) throws ReactionException {
        super(reactants, config, progressMonitor);
    }

    @Override
    AsyncCompositeTask.AsyncIterator<AdvancedReactorResult> launch(List<SizedIterator<Molecule>> reactantIterators) {
        // A deque is used so the helper can pop the head while the progress listener still sees
        // the positions not yet started.
        List<ReactantAlternatives<Reactant.ThreadsafeReactant>> reactants = preprocessReactant(reactantIterators.stream()
                .collect(Collectors.toCollection(ArrayDeque::new)));
        // Example: slot sizes 2, 3 and 4 give 24 inputs; any empty slot gives 0.
        long inputCount = reactants.stream()
                                   .mapToLong(List::size)
                                   .reduce(1L, (a, b) -> a * b);
        // The buffer multiplier comes from the current thread's config clone; REACT progress goes
        // to the monitor if there is one.
        return AsyncCompositeTask.forkSubtasks(
                new CombinatorialReactantSetIterator(reactants, inputCount),
                getThreadLocalConfig().getOptions().getResultQueueSizeMultiplier(),
                createReactProgressListener(),
                this::react);
    }

    private List<ReactantAlternatives<Reactant.ThreadsafeReactant>> preprocessReactant(
            Queue<SizedIterator<Molecule>> iterators) {
        List<ReactantAlternatives<Reactant.ThreadsafeReactant>> result = new ArrayList<>();
        int i = 0;
        // Positions run one at a time, because ReactantAlternatives drains its fork fully before
        // the next one is started.
        while (!iterators.isEmpty()) {
            SizedIterator<Molecule> it = iterators.remove();
            // The listener is built from the state at this point: result holds the finished
            // positions and iterators holds only those still to come.
            result.add(preprocessReactant(i, it, createPreprocessProgressListener(result, iterators)));
            i++;
        }
        return result;
    }

    private AsyncCompositeTask.ProgressListener createPreprocessProgressListener(List<? extends List<?>> alreadyComputed,
                                                                                 Collection<SizedIterator<Molecule>> upcoming) {
        if (progressMonitor == null) {
            return null;
        }
        // Example: finished positions of sizes 5 and 7 give 12, so a callback of (3, s) reports 15
        // done out of s plus 12 plus the sizes of the upcoming positions.
        int computed = alreadyComputed.stream().mapToInt(List::size).sum();
        SizeEstimate sizeofOthers = upcoming.stream()
                                            .map(SizedIterator::size)
                                            .reduce(new SizeEstimate.ExactSize(computed), SizeEstimate::add);
        return (c, s) -> progressMonitor.phaseAdvanced(Phase.PREPROCESS, (computed + c), s.add(sizeofOthers));
    }

    private ReactantAlternatives<Reactant.ThreadsafeReactant> preprocessReactant(int index, SizedIterator<Molecule> iterator,
                                                                                 AsyncCompositeTask.ProgressListener progressListener) {
        // The forked results are collected in order, and the nulls among them are dropped by
        // ReactantAlternatives.
        return new ReactantAlternatives<>(AsyncCompositeTask.forkSubtasks(
                iterator, Integer.MAX_VALUE, progressListener,
                mol -> preprocessReactant(index, mol)));
    }

    private Reactant.ThreadsafeReactant preprocessReactant(int index, Molecule reactant) throws ReactionException {
        return ReactorTask.preprocessReactant(index, reactant, getThreadLocalConfig());
    }

    private AdvancedReactorResult react(List<Reactant.ThreadsafeReactant> reactantList) throws ReactionException {
        // Each shared ThreadsafeReactant is passed through createReactant before the reaction
        // runs.
        List<Reactant> reactants = reactantList.stream()
                                               .map(Reactant.ThreadsafeReactant::createReactant)
                                               .collect(Collectors.toList());
        return ReactorTask.reactAllAndWrap(reactants, getThreadLocalConfig());
    }


    private static final class CombinatorialReactantSetIterator
            extends AbstractReactantSetIterator<Reactant.ThreadsafeReactant> {

        CombinatorialReactantSetIterator(List<ReactantAlternatives<Reactant.ThreadsafeReactant>> reactants,
                                         long inputCount) {
            super(reactants, inputCount);
        }

        @Override
        boolean tryAdvanceReactants() {
            // Works like an odometer: it tries the last slot first, and a wrap to 0 carries left.
            // With sizes [2,2] the order is (0,0), (0,1), (1,0), (1,1), and then the first slot
            // also wraps, so the method returns false.
            for (int i = reactantCount() - 1; i >= 0; --i) {
                if (useNextAlternative(i, true)) {
                    return true;
                }
            }
            return false;
        }

    }

}
