// Stand-in for the phenotype service's interface that phenotype.PhenotypeClient hands out; no call of it
// is made in this tree.
package phenotype;

import android.os.IInterface;

public interface IPhenotypeService extends IInterface {
}
