export const View = () => <div>hi</div>;
