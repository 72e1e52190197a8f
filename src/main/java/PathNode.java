/**
 * Grid cell for a path search, with parent, four children and g, h and f scores.
 */
public class PathNode {


    PathNode parent;

    PathNode[] children = new PathNode[4];

    int gScore;

    int hScore;

    int fScore;


    int col;
    

    int row;

    public PathNode(int col, int row){
        this.col = col; 
        this.row = row;
    }
}
